/*
 * Runs ImageItem.applyEffects on a background thread and hands each result back through a
 * WeakCallbackHandler. A lazily created singleton owns one ImageWorker, which takes queued items
 * in order and posts message 1 with arg1 set to 1 on success or 0 on failure. handleMessage passes
 * the item to the registered ResultCallback. When no callback is alive, it saves successful items
 * and deletes the files of failed ones. start or startIfIdle must run before enqueue, because
 * enqueue drops items while no worker exists.
 */
package com.alletro;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.camera.anim.FileLogger;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.ThumbnailManager;
import com.camera.util.WeakCallbackHandler;
import com.database.ImageIndex;
import com.database.MediaCache;
import com.exif.ExifWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageManager implements Handler.Callback {

    public interface ResultCallback {
        boolean onResult(ImageItem result, int flags);
    }

    /**
     * Held weakly so the manager does not keep the receiver alive. Once the receiver is collected,
     * dispatchResult falls back to saving or deleting.
     */
    private WeakReference callbackRef;
    private final Handler handler;
    private ImageWorker worker;

    private static ImageManager instance = null;

    /**
     * Created on the first call and reused by every later one.
     */
    public static ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    /**
     * Performs a draining stop: queued items still finish.
     */
    public void release() {
        this.stop();
    }

    private ImageManager() {
        super();
        this.handler = new WeakCallbackHandler(this);
    }

    public void setCallback(ResultCallback resultCallback) {
        this.callbackRef = new WeakReference(resultCallback);
    }

    private void dispatchResult(ImageItem image, int flags) {
        ResultCallback callback = this.callbackRef == null ? null : (ResultCallback) this.callbackRef.get();
        if (callback != null) {
            callback.onResult(image, flags);
        } else {
            // flags 1 means applyEffects succeeded.
            if (flags == 1) {
                image.save();
            } else {
                image.deleteFiles();
            }
        }
    }

    public void enqueue(ImageItem image) {
        if (worker != null) {
            worker.submit(image);
        }
    }

    /**
     * Creates the worker only when none exists, but starts a new thread on every call.
     */
    public void start() {
        if (worker == null) {
            worker = new ImageWorker(handler);
        }
        Thread t = new Thread(worker);
        t.start();
    }

    /**
     * Starts the worker only when none runs, so that each capture object does not add another
     * thread on the same worker.
     */
    public void startIfIdle() {
        if (worker == null) {
            start();
        }
    }

    /**
     * Asks the worker to finish its queue and end, then drops it, so later enqueue calls are
     * ignored until start runs.
     */
    public void stop() {
        if (worker != null) {
            worker.stopWorker(false);
        }
        worker = null;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 1:
                dispatchResult((ImageItem) message.obj, message.arg1);
                break;
        }
        return true;
    }

    /**
     * Writes GPS tags only to .jpg and .jpeg files that open, and skips the write when longitude
     * equals Double.MAX_VALUE.
     */
    public static void setLocation(String outputPath, int mimeType, double longitude, double latitude) {
        int extensionType = MediaFiles.getExtensionType(outputPath);
        if (extensionType == MediaFiles.FORMAT_JPG
                || extensionType == MediaFiles.FORMAT_JPEG) {
            ExifWrapper wrapper = ExifWrapper.open(outputPath);
            if (wrapper != null && Double.MAX_VALUE != longitude) {
                FileLogger.debug("ImageManager", "longitude===>" + longitude);
                FileLogger.debug("ImageManager", "latitude===>" + latitude);
                wrapper.setGpsLocation(longitude, latitude);
                wrapper.writeDefaults();
            }
        }
    }

    /**
     * Removes the file and its index entry. With includeOriginal, it also removes the copy in the
     * originals folder named after the output. The cache entry and thumbnail are always removed.
     */
    public static void deleteImage(Context context, String outputPath, boolean includeOriginal) {
        FileUtils.deletePath(outputPath);
        ImageIndex.removeImage(context, outputPath);

        if (includeOriginal) {
            String dstPath = MediaFiles.appendFileName(MediaFiles.getOriginalDir(), outputPath);
            FileUtils.deletePath(dstPath);
            ImageIndex.removeImage(context, dstPath);
        }

        MediaCache.getInstance().removeByPath(outputPath, true);
        ThumbnailManager.deleteThumbnail(outputPath);
    }

    private final class ImageWorker implements Runnable {

        /**
         * Guarded by the worker's monitor, which submit, stopWorker and run all lock.
         */
        private final List pending;
        private final AtomicBoolean running;
        private final AtomicBoolean stopRequested;
        private final Handler resultHandler;

        protected ImageWorker(Handler handler) {
            this.pending = new ArrayList();
            this.running = new AtomicBoolean(true);
            this.stopRequested = new AtomicBoolean(false);
            this.resultHandler = handler;
        }

        protected void submit(ImageItem image) {
            synchronized (this) {
                pending.add(image);
                this.notify();
            }
        }

        /**
         * With now set, the loop ends after its current pass and leaves queued items unprocessed.
         * Otherwise the queue drains first. The notify wakes a run that is waiting.
         */
        protected void stopWorker(boolean now) {
            synchronized (this) {
                if (now) {
                    running.set(false);
                } else {
                    stopRequested.set(true);
                }
                this.notify();
            }
        }

        @Override
        public void run() {
            // Each pass takes one queued item, ends the loop if the queue is empty and a stop was
            // requested, or waits for a notify. An interrupted wait simply loops again.
            while (this.running.get()) {

                ImageItem task = null;
                synchronized (this) {
                    if (!this.pending.isEmpty()) {
                        task = (ImageItem) this.pending.remove(0);
                    } else if (this.stopRequested.get()) {
                        this.running.set(false);
                    } else {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (task != null) {
                    boolean ok = task.applyEffects();

                    // Posting through the handler runs dispatchResult on the handler's thread. The
                    // branches below apply the same save-or-delete rule when there is no handler.
                    if (this.resultHandler != null) {
                        Message message = this.resultHandler.obtainMessage();
                        message.obj = task;
                        message.what = 1;
                        message.arg1 = (ok ? 1 : 0);
                        this.resultHandler.sendMessage(message);
                    } else if (ok) {
                        task.save();
                    } else {
                        task.deleteFiles();
                    }
                }
                try {
                    // The 100 ms pause follows every pass, including one that only woke from a
                    // wait.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
