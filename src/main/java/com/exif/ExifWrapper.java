package com.exif;

import android.media.ExifInterface;

import com.camera.anim.FileLogger;

import java.io.IOException;

/**
 * Reads and writes the EXIF tags of an image file through android.media.ExifInterface.
 */
public class ExifWrapper {
    private final ExifInterface exif;

    private ExifWrapper(ExifInterface exif) {
        this.exif = exif;
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static ExifWrapper open(String path) {
        try {
            return new ExifWrapper(new ExifInterface(path));
        } catch (Exception e) {
            FileLogger.info("ExifWrapper", "open " + path + " -->" + e);
            return null;
        }
    }

    public String getAttribute(String tag, String defaultValue) {
        String value = exif.getAttribute(tag);
        return value != null ? value : defaultValue;
    }

    public void setGpsLocation(double longitude, double latitude) {
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(latitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(longitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
    }

    /**
     * Degrees as EXIF's "degrees/1,minutes/1,seconds/1000" form, for example 48.5 gives
     * "48/1,30/1,0/1000".
     */
    private static String toRational(double degrees) {
        degrees = Math.abs(degrees);
        int d = (int) degrees;
        double minutes = (degrees - d) * 60;
        int m = (int) minutes;
        long s = Math.round((minutes - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }

    /**
     * Writes the tags set so far back to the file.
     */
    public void writeDefaults() {
        try {
            exif.saveAttributes();
        } catch (IOException e) {
            FileLogger.info("ExifWrapper", "save -->" + e);
        }
    }

    /**
     * Returns the EXIF orientation (1 to 8; 1 when the tag is missing), or 0 when the file cannot
     * be read.
     */
    public static int readOrientation(String path) {
        ExifWrapper wrapper = open(path);
        if (wrapper == null) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
        return wrapper.exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    public static void setOrientation(String path, int orientation) {
        ExifWrapper wrapper = open(path);
        if (wrapper != null) {
            wrapper.exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            wrapper.writeDefaults();
        }
    }

    /**
     * Returns the clockwise turn of the file's EXIF orientation: 0, 90, 180 or 270.
     */
    public static int getRotationDegrees(String path) {
        switch (readOrientation(path)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }
}
