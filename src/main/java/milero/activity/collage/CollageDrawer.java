/*
 * Holds the layout configuration, puzzle parameters and item list for rendering a collage, and
 * reports progress through a Callback set with setListener. drawCollage builds a CollageEngine
 * sized to the configuration, fills it with a color and has the frame tool draw into it. drawTo is
 * the per-subclass drawing step and returns -1 here. After a result is written with saveBitmap,
 * registerImage makes the file known to the image index, the media cache and the thumbnail store.
 */
package milero.activity.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.database.ImageIndex;
import com.database.MediaCache;
import com.rensabex.CollageEngine;
import com.ui.collage.CollageFrameTool;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils.Size2;
import com.camera.anim.MediaFiles;
import com.camera.anim.ThumbnailManager;

import java.io.File;
import java.util.ArrayList;

public class CollageDrawer {
    protected static String TAG;
    protected Callback listener;
    protected CollageBounds config;
    protected PuzzleLayout2 params;
    protected CollageEngine engine;
    protected ArrayList items;

    public interface Callback {
        Bitmap loadBitmap(String path, Size2 size, int width, int height);

        void onError();

        void onDrawFinish();

        void onDrawStart();

        void onItemDrawn();
    }

    static {
        TAG = "CollageDrawBase";
    }

    public CollageDrawer(CollageBounds config, PuzzleLayout2 params, ArrayList items) {
        this.engine = null;
        // TAG is static, so every construction replaces it, for all instances, with the simple
        // name of the newest instance's class.
        TAG = getClass().getSimpleName();
        this.config = config;
        this.params = params;
        this.items = items;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public Canvas createCanvas(Bitmap bitmap) {
        return new Canvas(bitmap);
    }

    public Canvas drawCollage(Bitmap bitmap, Bitmap background, int color) {
        // Each call replaces any earlier engine, and the engine is created before clear and the
        // frame drawing, which both act on it.
        this.engine = new CollageEngine();
        this.engine.create(this.config.width, this.config.height);
        this.engine.clear(null, color);
        CollageFrameTool.getInstance().drawToEngine(this.engine, this.config.width, this.config.height);
        return new Canvas();
    }

    public int drawTo(Paint imagePaint, Canvas canvas) {
        return -1;
    }

    public boolean saveBitmap(Bitmap bitmap, String path, int jpegQuality) {
        return MediaFiles.saveBitmap(bitmap, path, jpegQuality);
    }

    public void registerImage(String path) {
        ImageIndex.addToIndex(ApplicationUtils.getContext(), path);
        long now = System.currentTimeMillis();
        // The cache entry's name is the text after the last separator, e.g. "/sdcard/DCIM/a.jpg"
        // gives "a.jpg"; with no separator, -1 + 1 is 0 and the whole path is used.
        int start = path.lastIndexOf(File.separator) + 1;
        MediaCache.getInstance().addEntry(path, path.substring(start), now, null, 0, null);
        ThumbnailManager.createThumbnail(path);
        MediaFiles.saveCaptureNumber();
    }
}
