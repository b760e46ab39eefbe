/*
 * Runs downloads one at a time on a single background thread and reports each one's lifecycle
 * through a listener. enqueue wraps the item in a task on a queue and starts DownLoadService,
 * whose onCreate calls setListener, which starts the worker. The worker streams each URL to its
 * save path and posts handler messages: what 2 with arg1 0 for start or -1 for failure, and what 1
 * with a percentage, where 100 means done. handleMessage turns these into listener calls, passing
 * on progress at most every 500 ms. Once the queue is empty, the worker ends and stops the
 * service.
 */
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.camera.util.WeakCallbackHandler;
import com.camera.anim.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import milero.activity.R;

public class DownloadManager implements Handler.Callback {
    private Context context;
    private WorkerThread worker;
    private boolean started;
    /**
     * One timestamp shared by all items, so a recent update for one item can hold back another
     * item's update.
     */
    private long lastUpdateTime;
    private Handler handler;
    private static DownloadManager instance;
    private HttpClient httpClient;
    /**
     * Holds DownloadTask runnables; enqueue fills it and WorkerThread drains it.
     */
    private LinkedBlockingQueue queue = new LinkedBlockingQueue();
    private DownloadListener listener;

    private DownloadManager(Context context) {
        this.started = false;
        this.context = context;
        this.handler = new WeakCallbackHandler(this);
    }

    /**
     * handleMessage calls the listener directly, so it has to be set before the first task posts a
     * message. This is also the only place where the worker is created and started.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
        if (worker == null) {
            worker = new WorkerThread();
        }
        if (!started) {
            worker.start();
            started = true;
        }
    }

    /**
     * Synchronized so concurrent first calls get one instance; the context given on the first call
     * is the one kept.
     */
    public static synchronized DownloadManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new DownloadManager(ctx);
        }
        return instance;
    }

    public void enqueue(DownloadItem item) {
        // The item is queued before the service starts, so the worker finds it when setListener
        // starts the thread.
        queue.add(new DownloadTask(item));
        ToastUtil.show(context, R.string.share_noti_added, Toast.LENGTH_SHORT);
        DownLoadService.start(context);
    }

    private class WorkerThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    // remove throws NoSuchElementException on an empty queue instead of waiting.
                    // The loop therefore ends as soon as the queue runs dry, or when any exception
                    // escapes a task.
                    Runnable task = (Runnable) queue.remove();
                    task.run();
                } catch (Exception e) {
                    // 队列取空或出错时结束线程并停止服务
                    started = false;
                    // Clearing these lets the next setListener call create and start a fresh
                    // thread.
                    worker = null;
                    DownLoadService.stop(context);
                    break;
                }
            }
        }
    }

    private class DownloadTask implements Runnable {
        private DownloadItem item;

        public DownloadTask(DownloadItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            download(item);
        }

        private void download(DownloadItem item) {
            FileOutputStream fos = null;
            // Sent before the request, so the listener always gets onStart for an item before its
            // failure or progress.
            sendStarted(item);
            InputStream is = null;
            try {
                if (httpClient == null) {
                    httpClient = new DefaultHttpClient();
                }
                HttpGet getRequest = new HttpGet(item.getUrl());
                HttpResponse response = null;
                try {
                    // A request that throws leaves response null, which leads to the failure
                    // branch below.
                    response = httpClient.execute(getRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (response != null && response.getStatusLine().getStatusCode() == 200) {
                    // Throws if the header is missing or not a number, and the outer catch then
                    // reports a failure.
                    long totalSize = Long.parseLong(response.getHeaders("Content-Length")[0].getValue());
                    // A size of zero or less is also treated as failure, and no file is created.
                    if (totalSize > 0) {
                        is = response.getEntity().getContent();
                        fos = new FileOutputStream(new File(item.getSavePath()));
                        item.setTotalSize(totalSize);
                        byte[] buffer = new byte[8192];
                        int readTotal = 0;
                        while ((readTotal = is.read(buffer)) > 0) {
                            item.setDownloadedSize(item.getDownloadedSize() + readTotal);
                            fos.write(buffer, 0, readTotal);
                            /**
                             * 接受到数据后通知主线程更新
                             */
                            if (item.getDownloadedSize() != totalSize) {
                                float p = ((float) item.getDownloadedSize()) / totalSize;
                                int progress = (int) (100 * p);
                                Message upMsg = handler.obtainMessage(1);
                                upMsg.obj = item;
                                upMsg.arg1 = progress;
                                handler.sendMessage(upMsg);
                            }
                        }
                        /**
                         * 下载完成发送给主线程
                         */
                        Message upMsg = handler.obtainMessage(1);
                        upMsg.obj = item;
                        upMsg.arg1 = 100;
                        handler.sendMessage(upMsg);
                    } else {
                        consumeQuietly(response);
                        sendFailed(item);
                    }
                } else {
                    consumeQuietly(response);
                    sendFailed(item);
                }
            } catch (Exception e) {
                sendFailed(item);
                e.printStackTrace();
            } finally {
                // Runs on both success and failure; the file stream is flushed before it is
                // closed, and errors while closing are only logged.
                try {
                    if (is != null)
                        is.close();
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads and discards the body of a rejected response; a null response or entity is skipped,
     * and errors are only logged.
     */
    private void consumeQuietly(HttpResponse response) {
        if (response != null && response.getEntity() != null) {
            try {
                response.getEntity().consumeContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendFailed(DownloadItem item) {
        Message msg = handler.obtainMessage(2);
        msg.obj = item;
        // On message code 2, handleMessage treats -1 as failure, while sendStarted uses 0 on the
        // same code.
        msg.arg1 = -1;
        handler.sendMessage(msg);
    }

    private void sendStarted(DownloadItem item) {
        Message msg = handler.obtainMessage(2);
        msg.obj = item;
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:// 进度更新
                int progress = msg.arg1;
                DownloadItem item = (DownloadItem) msg.obj;
                msg.obj = null;
                // Completion bypasses the 500 ms throttle: the listener gets a final progress of
                // 100 and then onComplete. The check below may then send one more onProgress at
                // 100.
                if (progress == 100) {
                    listener.onProgress(item, 100);
                    listener.onComplete(item);
                }
                // Passes on at most one progress update per 500 ms across all items; percentages
                // in between are dropped.
                if (System.currentTimeMillis() - lastUpdateTime > 500) {
                    listener.onProgress(item, progress);
                    lastUpdateTime = System.currentTimeMillis();
                }
                break;
            case 2:
                int result = msg.arg1;
                item = (DownloadItem) msg.obj;
                msg.obj = null;
                if (result == 0) {
                    listener.onStart(item);
                } else if (result < 0) {
                    listener.onFailed(item);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Called on the handler's thread for each item: first onStart, then any onProgress updates,
     * then either onComplete or onFailed.
     */
    public static interface DownloadListener {
        void onStart(DownloadItem item);

        void onProgress(DownloadItem item, int progress);

        void onComplete(DownloadItem item);

        void onFailed(DownloadItem item);
    }
}
