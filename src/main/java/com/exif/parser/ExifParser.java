package com.exif.parser;

import android.media.ExifInterface;

import com.camera.anim.FileLogger;

/**
 * The parsed EXIF block of an image file.
 */
public class ExifParser {
    private final ExifInterface exif;

    private ExifParser(ExifInterface exif) {
        this.exif = exif;
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static ExifParser open(String path) {
        try {
            return new ExifParser(new ExifInterface(path));
        } catch (Exception e) {
            FileLogger.info("ExifParser", "open " + path + " -->" + e);
            return null;
        }
    }

    /**
     * Returns the tag's value, or null when the file has no such tag.
     */
    public String getTag(String tag) {
        return exif.getAttribute(tag);
    }
}
