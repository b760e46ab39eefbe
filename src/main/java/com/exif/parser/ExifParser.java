package com.exif.parser;

import com.exif.ExifWrapper;

/**
 * The parsed EXIF block of an image file.
 */
public class ExifParser {
    private final ExifWrapper exif;

    private ExifParser(ExifWrapper exif) {
        this.exif = exif;
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static ExifParser open(String path) {
        ExifWrapper exif = ExifWrapper.open(path);
        return exif != null ? new ExifParser(exif) : null;
    }

    /**
     * Returns the tag's value, or null when the file has no such tag.
     */
    public String getTag(String tag) {
        return exif.getAttribute(tag, null);
    }
}
