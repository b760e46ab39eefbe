package com.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.camera.anim.FileLogger;
import com.camera.anim.MediaFiles;

import java.io.File;

/**
 * The system media index (MediaStore) of the app's files: new photos and videos are registered so
 * that galleries and pickers list them, deleted ones are removed, and paths and thumbnails are
 * looked up. Where the media provider is missing or fails, a call logs it and gives null or does
 * nothing.
 */
public class ImageIndex {

    public static class ThumbInfo {
        public String path;
        public int width;
        public int height;
    }

    /**
     * Adds an existing file to the index, as a video for mp4/3gp and as an image otherwise. A file
     * that is already indexed is left as it is.
     */
    public static void insertFile(Context context, String path) {
        if (context == null || path == null || !new File(path).isFile()) {
            return;
        }
        try {
            File file = new File(path);
            ContentResolver resolver = context.getContentResolver();
            Uri table = contentUri(path);
            if (queryId(resolver, table, path) >= 0) {
                return;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()));
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
            resolver.insert(table, values);
        } catch (Exception e) {
            FileLogger.info("ImageIndex", "insert " + path + " -->" + e);
        }
    }

    public static void addToIndex(Context context, String path) {
        insertFile(context, path);
    }

    public static void registerImage(Context context, String path) {
        insertFile(context, path);
    }

    public static void registerOriginal(Context context, String path) {
        insertFile(context, path);
    }

    public static void scanFile(Context context, String path) {
        insertFile(context, path);
    }

    public static void notifyNewFile(Context context, String path) {
        insertFile(context, path);
    }

    /**
     * Deletes the index rows of the path.
     */
    public static void removeImage(Context context, String path) {
        if (context == null || path == null) {
            return;
        }
        try {
            context.getContentResolver().delete(contentUri(path),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            FileLogger.info("ImageIndex", "delete " + path + " -->" + e);
        }
    }

    public static void deleteByPath(Context context, String path) {
        removeImage(context, path);
    }

    public static void removeFromIndex(Context context, String path) {
        removeImage(context, path);
    }

    /**
     * Returns the file of the image's indexed mini thumbnail, or null when there is none.
     */
    public static String getThumbnailPath(Context context, String path) {
        ThumbInfo thumb = queryThumbnail(context, path);
        return thumb != null ? thumb.path : null;
    }

    /**
     * Returns the image's indexed mini thumbnail with its size, or null when there is none.
     */
    public static ThumbInfo queryThumbnail(Context context, String path) {
        if (context == null || path == null) {
            return null;
        }
        ThumbInfo thumb = null;
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            long id = queryId(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
            if (id >= 0) {
                cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(resolver, id,
                        MediaStore.Images.Thumbnails.MINI_KIND, new String[]{
                                MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.WIDTH,
                                MediaStore.Images.Thumbnails.HEIGHT});
                if (cursor != null && cursor.moveToFirst()) {
                    thumb = new ThumbInfo();
                    thumb.path = cursor.getString(0);
                    thumb.width = cursor.getInt(1);
                    thumb.height = cursor.getInt(2);
                }
            }
        } catch (Exception e) {
            FileLogger.info("ImageIndex", "thumbnail " + path + " -->" + e);
        }
        ImageDatabase.closeCursor(cursor);
        return thumb;
    }

    /**
     * Returns the file path behind a content uri, or null when the provider has none.
     */
    public static String queryPath(Uri uri, Context context) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            FileLogger.info("ImageIndex", "path " + uri + " -->" + e);
        }
        ImageDatabase.closeCursor(cursor);
        return path;
    }

    private static Uri contentUri(String path) {
        int type = MediaFiles.getExtensionType(path.toLowerCase());
        if (type == MediaFiles.FORMAT_MP4 || type == MediaFiles.FORMAT_3GP) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Returns the _id of the path's row in the table, or -1.
     */
    private static long queryId(ContentResolver resolver, Uri table, String path) {
        long id = -1;
        Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }
}
