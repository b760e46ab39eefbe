/*
 * Loads the album listing in the background. Media store rows for images and videos are grouped
 * into lists keyed by bucket id. Files whose names start with IMG_ or VID_ in the app's own
 * folder, on primary and external storage, form a separate list sorted newest first. onPreExecute
 * reads the storage check on the UI thread, doInBackground scans, and onPostExecute writes the
 * results into the activity's albumMap, albumList and selectionList before calling the listener;
 * cancelling sets a flag that stops the cursor loops and makes the scan discard its data.
 */
package milero.activity.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.webkit.MimeTypeMap;

import com.camera.anim.StorageVolumes;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import milero.activity.AlbumActivity;

public class AlbumLoadTask extends AsyncTask {

    /**
     * Built once when the class loads; joined into the image query's selection.
     */
    private static final String[] IMAGE_MIME_TYPES = {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"),
            MimeTypeMap.getSingleton().getMimeTypeFromExtension("bmp"),
            MimeTypeMap.getSingleton().getMimeTypeFromExtension("png"), };
    private static final String[] VIDEO_MIME_TYPES = {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4"),
            MimeTypeMap.getSingleton().getMimeTypeFromExtension("3gp"), };

    private AlbumLoadListener listener;
    /**
     * Bucket id to display name, filled at the same time as bucketFiles.
     */
    private Map bucketNames;

    /**
     * The app folder's items sorted newest first; stays null when the scan is skipped.
     */
    private List files;
    private AlbumActivity activity;
    private boolean showHidden;
    /**
     * Fixed album id and name given to every item found by scanFolder; bucketName is also the
     * folder scanned and the name left out of the media store image results.
     */
    private final String bucketId = "-576903";
    private final String bucketName = "MileRo";

    /**
     * Bucket id to list of PhotoItem from the media store; handed to the activity as albumMap.
     */
    private Map bucketFiles;
    /**
     * Set on the UI thread by onCancelled and polled by the scan loops.
     */
    private boolean cancelled;

    @Override
    protected Object doInBackground(Object[] params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(Object scanSuccessful) {
        onScanFinished((Boolean) scanSuccessful);
    }

    public AlbumLoadTask(AlbumActivity a, AlbumLoadListener l) {
        super();
        this.activity = a;
        this.listener = l;
        bucketFiles = new HashMap();
        bucketNames = new HashMap();
    }

    @Override
    protected void onPreExecute() {
        // Read on the UI thread before the scan starts; when false, scanMedia skips all scanning.
        showHidden = activity.checkSdcardAvailable();
        super.onPreExecute();
    }

    protected Boolean runInBackground(Object... params) {
        cancelled = false;
        boolean isSuccessful = scanMedia();
        return isSuccessful;
    }

    /**
     * Runs on the UI thread. On success the activity receives the collections by reference, and
     * selectionList holds the bucket ids in the HashMap's iteration order, which is unspecified.
     * On failure neither the activity nor the listener is touched.
     */
    protected void onScanFinished(Boolean isSuccessful) {
        super.onPostExecute(isSuccessful);
        if (isSuccessful) {
            activity.hideProgress();
            activity.albumMap = bucketFiles;
            activity.albumList = files;
            activity.selectionList = new ArrayList();
            if (activity.albumMap != null) {
                Iterator keys = activity.albumMap.keySet().iterator();
                while (keys.hasNext()) {
                    activity.selectionList.add((String) keys.next());
                }
            }
            listener.onAlbumsLoaded();
        }
    }

    @Override
    protected void onCancelled() {
        cancelled = true;
        super.onCancelled();
    }

    private boolean scanMedia() {
        boolean isOK = true;
        // Without storage, this returns true with files null and bucketFiles empty. Cancellation
        // is checked only after both scans; the cursor loops also stop early on their own.
        if (showHidden) {
            queryMediaStore();
            files = scanFolder(bucketName, bucketId, bucketName);
            if (cancelled) {
                releaseData();
                isOK = false;
            }
        }

        return isOK;

    }

    /**
     * Clears and nulls the collections and the listener so a cancelled scan keeps no results.
     */
    private void releaseData() {
        if (files != null) {
            files.clear();
            files = null;
        }
        if (bucketNames != null) {
            bucketNames.clear();
            bucketNames = null;
        }
        if (bucketFiles != null) {
            bucketFiles.clear();
            bucketFiles = null;
        }
        listener = null;
    }

    /**
     * Query the media store for images and video files on the phone
     */
    private void queryMediaStore() {
        // Images and videos are queried in turn, each sorted by date taken, newest first, so a
        // bucket's list holds its images newest first and then its videos newest first. An
        // exception from a query or its rows is swallowed and keeps the rows read so far. Each
        // cursor is closed, the last one in the finally block.
        Cursor cursor = null;
        ContentResolver cr = activity.getContentResolver();
        try {
            try {
                cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATA, Media.BUCKET_ID,
                        Media.BUCKET_DISPLAY_NAME, Media.DATE_TAKEN },
                        buildMimeSelection(MediaStore.Images.Media.MIME_TYPE, IMAGE_MIME_TYPES),
                        null, MediaStore.Images.Media.DATE_TAKEN + " desc");
                if (cursor != null && cursor.moveToFirst()) {
                    int nameColumn = cursor.getColumnIndex(Media.DATA);
                    int idColumn = cursor.getColumnIndex(Media.BUCKET_ID);
                    int bucketNameColumn = cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
                    int dateColumn = cursor.getColumnIndex(Media.DATE_TAKEN);
                    do {
                        String path = cursor.getString(nameColumn);
                        String bucketId = cursor.getString(idColumn);
                        String bucketName = cursor.getString(bucketNameColumn);
                        long date = cursor.getLong(dateColumn);

                        // the app's own bucket is added from its folder instead; rows without a
                        // path or bucket name (files in the storage root) are skipped
                        if (path != null && bucketName != null && !bucketName.equals(this.bucketName)) {
                            // A bucket's first row creates its list and records its display name.
                            if (!bucketFiles.containsKey(bucketId)) {
                                ArrayList list = new ArrayList();
                                bucketNames.put(bucketId, bucketName);
                                bucketFiles.put(bucketId, list);
                            }
                            PhotoItem item = new PhotoItem();
                            item.setAlbumId(bucketId);
                            item.setAlbumName(bucketName);
                            item.setTime(date);
                            item.setImagePath(path);

                            ((List) bucketFiles.get(bucketId)).add(item);

                        }
                    } while (cursor.moveToNext() && !cancelled);
                }
            } catch (Exception e) {
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            try {
                cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATA, Media.BUCKET_ID,
                        Media.BUCKET_DISPLAY_NAME, Media.DATE_TAKEN },
                        buildMimeSelection(MediaStore.Video.Media.MIME_TYPE, VIDEO_MIME_TYPES),
                        null, MediaStore.Video.Media.DATE_TAKEN + " desc");
                if (cursor != null && cursor.moveToFirst()) {
                    int nameColumn = cursor.getColumnIndex(Media.DATA);
                    int idColumn = cursor.getColumnIndex(Media.BUCKET_ID);
                    int bucketNameColumn = cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
                    int dateColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                    do {
                        String path = cursor.getString(nameColumn);
                        String bucketId = cursor.getString(idColumn);
                        String bucketName = cursor.getString(bucketNameColumn);
                        long date = cursor.getLong(dateColumn);
                        // Videos are left out when the path contains the bucketName text anywhere,
                        // whereas images are left out by exact bucket name.
                        if (path != null && bucketName != null && !path.contains(this.bucketName)) {

                            if (!bucketFiles.containsKey(bucketId)) {
                                ArrayList list = new ArrayList();
                                bucketNames.put(bucketId, bucketName);
                                bucketFiles.put(bucketId, list);
                            }
                            PhotoItem item = new PhotoItem();
                            item.setAlbumId(bucketId);
                            item.setAlbumName(bucketName);
                            item.setTime(date);
                            item.setImagePath(path);

                            ((List) bucketFiles.get(bucketId)).add(item);

                        }
                    } while (cursor.moveToNext() && !cancelled);
                }
            } catch (Exception e) {
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Looks in the collageAlbum folder under the primary external storage root and under the
     * volume from StorageVolumes, if there is one. Only names starting with IMG_ or VID_ are kept,
     * and each time is the file's last-modified value. A missing folder or a null listing adds
     * nothing.
     */
    private List scanFolder(String collageAlbum, String bucketId, String bucketName) {
        /** All file lists collected for the given location. */
        List result = new ArrayList();
        Comparator sorter = new Comparator() {

            @Override
            public int compare(Object obj1, Object obj2) {
                return compareItems((PhotoItem) obj1, (PhotoItem) obj2);
            }

            // Sorts by descending time: items timed 200 and 100 return -1, so the 200 item comes
            // first.
            public int compareItems(PhotoItem p1, PhotoItem p2) {
                if (p1.getTime() > p2.getTime()) {
                    return -1;
                } else if (p1.getTime() == p2.getTime()) {
                    return 0;
                }
                return 1;
            }
        };
        // For example, a collageAlbum of "MileRo" gives "/MileRo/", which is appended to each
        // volume root.
        String SDPATH = File.separator + collageAlbum + File.separator;
        String folder = Environment.getExternalStorageDirectory().getPath() + SDPATH;
        File savedPhoto = new File(folder);
        if (null != savedPhoto && savedPhoto.exists()) {

            File[] files = savedPhoto.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return (filename.startsWith("IMG_") || filename.startsWith("VID_"));
                }
            });

            for (int y = 0; files != null && y < files.length; y++) {
                PhotoItem item = new PhotoItem();
                item.setAlbumId(bucketId);
                item.setAlbumName(bucketName);
                item.setTime(files[y].lastModified());
                item.setImagePath(files[y].getAbsolutePath());
                result.add(item);
            }
        }
        String externalVolume = StorageVolumes.getInstance().findExternalVolume(activity);
        if (externalVolume != null) {

            String exteFolder = externalVolume + SDPATH;
            File collageAlbums = new File(exteFolder);
            if (null != collageAlbums && collageAlbums.exists()) {

                File[] files = collageAlbums.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        return (filename.startsWith("IMG_") || filename.startsWith("VID_"));
                    }
                });

                for (int y = 0; files != null && y < files.length; y++) {
                    PhotoItem item = new PhotoItem();
                    item.setAlbumId(bucketId);
                    item.setAlbumName(bucketName);
                    item.setTime(files[y].lastModified());
                    item.setImagePath(files[y].getAbsolutePath());
                    result.add(item);
                }
            }
        }
        Collections.sort(result, sorter);
        return result;
    }

    /**
     * Create a selection statement for the given mime types
     * 
     * @param field
     *            the field to compare to (mime_type or any other DB field)
     * @param mimeTypes
     *            an array of mime types, e.g. "image/jpeg"
     * @return the selection statement (or "1=1" if mimeTypes is null or empty,
     *         which is always true)
     */
    private String buildMimeSelection(String field, String[] mimeTypes) {
        if (field == null || mimeTypes == null) {
            return "1=1"; // we'll return all data
        }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        // Example: field mime_type with types image/jpeg and image/png gives
        // mime_type='image/jpeg' OR mime_type='image/png'.
        for (String mimeType : mimeTypes) {
            if (!first) {
                builder.append(" OR ");
            }
            builder.append(field).append("=").append("'").append(mimeType).append("'");
            first = false;
        }
        if (builder.length() > 0) {
            return builder.toString();
        }
        return "1=1";
    }

    /**
     * Called on the UI thread after a successful scan, once the activity fields are set.
     */
    public static interface AlbumLoadListener {
        void onAlbumsLoaded();
    }

}
