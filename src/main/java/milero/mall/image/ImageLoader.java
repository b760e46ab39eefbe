/*
 * Loads images into ImageViews off the UI thread, checking a memory cache first, then a file in
 * the disk cache, then the network. display records the latest URL asked for each view, then
 * either shows a cached bitmap at once or shows the placeholder and queues a LoadTask on a
 * five-thread pool. The task fetches the bitmap, stores it in memory and posts a DisplayTask to
 * the view's Activity. Both tasks drop the result once the view has been given another URL. The
 * paused and skipCache flags are shared by every request on the loader.
 */
package milero.mall.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import milero.activity.R;

public class ImageLoader {
    public DiskCache diskCache;//磁盘缓存
    private boolean paused = false;
    private Bitmap placeholder = null;
    public MemoryCache memoryCache = new MemoryCache();
    /**
     * Maps each view to the last URL passed to display. Weak keys let views be collected once
     * nothing else refers to them, and the synchronized wrapper lets pool threads read it while
     * the UI thread writes.
     */
    private Map viewUrls = Collections.synchronizedMap(new WeakHashMap());
    private Map viewKeys = Collections.synchronizedMap(new WeakHashMap());
    ExecutorService executor;// 线程池
    private boolean skipCache = false;

    public ImageLoader(Context context, String root) {
        diskCache = new DiskCache(context, root);
        executor = Executors.newFixedThreadPool(5);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // The placeholder is decoded once, unscaled, in RGB_565 (two bytes per pixel), and reused
        // for every miss or failed load.
        placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_filterpackage, options);
    }

    public void display(String url, ImageView view) {
        // A null or empty URL only clears the view; nothing is recorded or loaded.
        if (url == null || url.equals("")) {
            view.setImageBitmap(null);
        } else {
            skipCache = false;
            // Recorded before the cache lookup, so any load already queued for an older URL on
            // this view sees itself as stale.
            viewUrls.put(view, url);
            Bitmap bitmap = memoryCache.get(url);// 内存读取
            if (bitmap != null) {
                if (!paused) {
                    view.setImageBitmap(bitmap);// display
                }
            } else {
                // The load is queued before the placeholder is set, and the placeholder stays
                // until the DisplayTask runs.
                submitLoad(url, view);// SDcard/接口读取
                if (!paused)
                    view.setImageBitmap(placeholder);// default photo
            }
        }
    }

    private void submitLoad(String url, ImageView view) {
        ImageRequest request = new ImageRequest(url, view);
        executor.submit(new LoadTask(request));
    }

    private class ImageRequest {
        public String url;
        public ImageView view;

        public ImageRequest(String u, ImageView v) {
            url = u;
            view = v;
        }
    }

    class LoadTask implements Runnable {
        ImageRequest request;

        LoadTask(ImageRequest newReq) {
            request = newReq;
        }

        @Override
        public void run() {
            // Checked before the slow work, so a request replaced while it waited in the queue,
            // such as a recycled list row, skips the download.
            if (isStale(request) && skipCache == false)
                return;
            Bitmap bitmap = null;
            // Only URLs starting with "http" are fetched; any other URL reaches DisplayTask with a
            // null bitmap and so shows the placeholder.
            if (request.url.startsWith("http")) {
                bitmap = loadBitmap(request.url);// SDcard/接口读取
                memoryCache.put(request.url, bitmap);// 内存写入
            }
            // Checked again because display may have reassigned the view during the download; the
            // bitmap stays in the memory cache either way.
            if (isStale(request) && skipCache == false)
                return;
            DisplayTask task = new DisplayTask(bitmap, request);
            // The view's context is cast to Activity to reach runOnUiThread, so the view must have
            // been created with an Activity context.
            Activity activity = (Activity) request.view.getContext();
            activity.runOnUiThread(task);
        }
    }

    /**
     * Tries the disk file first unless skipCache is set. On a miss or an undecodable file it
     * downloads the URL into that file with 30-second connect and read timeouts, then decodes the
     * saved file; it returns null when both fail.
     */
    public Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        File file = diskCache.fileFor(url);
        if (!skipCache) {
            bitmap = decodeFile(file);
        }
        if (bitmap != null) {
            return bitmap;
        } else {// 网络请求
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            FileInputStream fis = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                is = conn.getInputStream();
                fos = new FileOutputStream(file);
                StreamUtils.copy(is, fos);
                // Closed here so all bytes are written before the file is reopened for decoding;
                // closing it again in finally does no harm.
                fos.close();
                fis = new FileInputStream(file.getAbsoluteFile());
                // Unlike decodeFile, this decode has no sampling and the default pixel config, so
                // a freshly downloaded image is decoded at full size.
                bitmap = BitmapFactory.decodeStream(fis);
            } catch (Exception e) {
                // Any network or file error leaves bitmap null, and drops a partly written file.
                e.printStackTrace();
                file.delete();
            } finally {
                closeQuietly(is);
                closeQuietly(fos);
                closeQuietly(fis);
                if (conn != null)
                    conn.disconnect();
            }
            return bitmap;
        }

    }

    /**
     * Ignores null so the finally block can pass streams that were never opened; close errors are
     * only printed.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * decode new 生成Bitmap
     */
    private Bitmap decodeFile(File f) {
        Bitmap result = null;
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only width and height into o, without allocating pixels.
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();
            // find the correct scale value. it should be the power of 2.
            final int REQUIRED_SIZE = 1080;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            if (width_tmp > REQUIRED_SIZE || height_tmp > REQUIRED_SIZE) {
                // Rounds the ratio of 1080 to the longer side to the nearest power of two in log
                // scale. For 4000x3000, log(1080/4000)/log(0.5) ≈ 1.89 rounds to 2, so scale is 4
                // and the image decodes at 1000x750. For a 1500-pixel side the exponent 0.47
                // rounds to 0, leaving scale 1.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(REQUIRED_SIZE / (double) Math.max(height_tmp, width_tmp)) / Math.log(0.5)));
            }
            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            FileInputStream stream2 = new FileInputStream(f);
            // Any exception, including a missing or unreadable file, leaves result null, which
            // makes loadBitmap fall back to the network.
            result = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Shows the loaded bitmap on the UI thread
     */
    class DisplayTask implements Runnable {
        Bitmap bitmap;
        ImageRequest request;

        public DisplayTask(Bitmap bmp, ImageRequest req) {
            bitmap = bmp;
            request = req;
        }

        @Override
        public void run() {
            // This last staleness check runs on the UI thread just before the view is touched.
            if (isStale(request) && skipCache == false)
                return;
            if (bitmap != null) {
                if (!paused)
                    request.view.setImageBitmap(bitmap);// display
            } else {
                if (!paused)
                    request.view.setImageBitmap(placeholder);// default photo
            }
        }
    }

    /**
     * A request is stale when its view has no recorded URL or a different one from the request's.
     */
    boolean isStale(ImageRequest request) {
        String requestUrl = (String) viewUrls.get(request.view);
        if (requestUrl == null || !requestUrl.equals(request.url))
            return true;
        else
            return false;
    }

    /**
     * Clears the memory cache
     */
    public void clearMemory() {
        memoryCache.clear();
    }

    /**
     * The memory cache is always emptied; only the disk result is returned.
     */
    public boolean clearCache() {
        memoryCache.clear();
        return diskCache.clear();
    }
}
