/*
 * Loads full-size images for PhotoFragment pages on a background thread. request posts a delayed
 * message to a handler on the supplied looper. When the message fires, the handler moves the
 * request into a blocking queue that this thread drains. Each path is decoded with
 * PhotoFragment.decodeFull and the result is posted back through the same handler to the fragment.
 * The delay and the optional clearing let a newer request cancel older ones before decoding
 * starts. The thread must be started to serve requests, and requestStop or quit ends its loop.
 */
package milero.gallery;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BitmapLoader extends Thread {
    private BlockingQueue queue = new LinkedBlockingQueue();
    private AtomicBoolean stopped = new AtomicBoolean();
    private Handler handler;

    BitmapLoader(Looper looper) {
        handler = new QueueHandler(looper, queue);
    }

    void request(String path, PhotoFragment fragment, long delayMillis,
            boolean clearQueue) {
        // Drops both the requests still waiting out their delay and those already queued, so only
        // the newest request gets decoded.
        if (clearQueue) {
            queue.clear();
            handler.removeMessages(0);
        }
        // put on handler so it can be canceled when queue is cleared
        Message message = handler.obtainMessage(0, new LoadRequest(path,
                new WeakReference(fragment)));
        handler.sendMessageDelayed(message, delayMillis);
    }

    void requestStop() {
        stopped.set(true);
        // A request with no path wakes a take() that is blocked on an empty queue, so the loop can
        // see the stop flag; run skips this request.
        queue.offer(new LoadRequest(null, null));
    }
    
    void quit() {
        requestStop();
        // With no handler left, finished decodes are discarded instead of delivered.
        handler = null;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (!stopped.get()) {
            LoadRequest request = null;

            try {
                request = (LoadRequest) queue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (request != null && request.path != null) {
                Bitmap bitmap = PhotoFragment.decodeFull(request.path);
                // Read once into a local so a concurrent quit cannot null it between the check and
                // the post.
                Handler deliveryHandler = handler;
                if (bitmap != null && deliveryHandler != null) {
                    // return decoded bitmap to fragment
                    deliveryHandler.post(new DeliverRunnable(request, bitmap));
                }
            }
        }
    }

    private class QueueHandler extends Handler {
        /**
         * Held weakly, so once the queue is gone the handler drops messages instead of keeping the
         * queue alive.
         */
        private WeakReference queueRef;

        public QueueHandler(Looper looper, BlockingQueue queue) {
            super(looper);
            queueRef = new WeakReference(queue);
        }

        @Override
        public void handleMessage(Message msg) {
            LoadRequest request = (LoadRequest) msg.obj;
            BlockingQueue queue = (BlockingQueue) queueRef.get();
            if (request != null && queue != null) {
                queue.offer(request);
            }
        }
    }

    private class DeliverRunnable implements Runnable {
        private LoadRequest request;
        private Bitmap bitmap;

        DeliverRunnable(LoadRequest request, Bitmap bitmap) {
            this.request = request;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            // The fragment is held weakly; if it has been collected, or the bitmap was recycled in
            // the meantime, nothing is shown.
            PhotoFragment fragment = request.fragmentRef == null ? null
                    : (PhotoFragment) request.fragmentRef.get();
            if (fragment != null && bitmap != null && !bitmap.isRecycled()) {
                fragment.showBitmap(bitmap);
            }
        }
    }

    private class LoadRequest {
        private String path;
        private WeakReference fragmentRef;

        private LoadRequest(String path, WeakReference fragmentRef) {
            this.path = path;
            this.fragmentRef = fragmentRef;
        }
    }
}
