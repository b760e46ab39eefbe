package com.exif.parser;

import android.content.Context;
import android.media.ExifInterface;

/**
 * Gives the UserComment tag of a parsed file, where the capture screens note the filter and effect
 * keys that were used.
 */
public class ExifUserCommentAccessor {
    private final ExifParser parser;

    public ExifUserCommentAccessor(ExifParser parser, Context context) {
        this.parser = parser;
    }

    /**
     * Returns the comment with surrounding blanks and NULs trimmed, or null when there is none.
     */
    public String getUserComment() {
        String comment = parser.getTag(ExifInterface.TAG_USER_COMMENT);
        return comment != null ? comment.replace('\0', ' ').trim() : null;
    }
}
