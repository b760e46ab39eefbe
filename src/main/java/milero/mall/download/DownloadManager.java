/*
 * Runs downloads in the background, one task per file name, and reports their progress to an
 * Android Handler. startDownload queues a task and gives it its own thread. The task builds a
 * FileDownloader, and that downloader's chunk callbacks become Handler messages. The message codes
 * are: what 1 for progress, with arg2 as a percent; 2 for completion; -1 for failure. In every
 * message, obj holds the URL and arg1 holds the directory type. A finished task removes itself
 * from the queue and unpacks zip downloads. A task that fails stays queued so it can be restarted,
 * and setHandler must be called before any task reports.
 */
package milero.mall.download;

import android.os.Handler;
import android.os.Message;

import com.camera.anim.MediaFiles;
import com.camera.anim.ZipUtils;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import milero.activity.WSApplication;

public class DownloadManager {
    public static String baseUrl = "http://downloads.example/files/cameras/";

    private static DownloadManager instance;
    /**
     * Tasks are matched by file name. Entries leave the queue on completion, cancel or cancelAll,
     * while failed tasks stay with running false.
     */
    private LinkedBlockingQueue<DownloadTask> tasks;
    private Handler handler;

    public DownloadManager() {
        tasks = new LinkedBlockingQueue<>();
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * A queued task that is running is left alone, and a stopped one is restarted on a fresh
     * thread, which builds a new FileDownloader that resumes from saved progress. Setting running
     * before the thread starts means a second call made in the meantime sees the task as busy.
     */
    public synchronized void startDownload(String url, String path, File dir) {
        DownloadTask dtask = null;
        for (DownloadTask dl : tasks) {
            if (dl.getFileName().equals(path)) {
                dtask = dl;
                break;
            }
        }
        if (dtask == null) {
            dtask = new DownloadTask(url, path, dir);
            tasks.add(dtask);
            dtask.running = true;
            new Thread(dtask).start();
        } else if (!dtask.isRunning()) {
            dtask.running = true;
            new Thread(dtask).start();
        }
    }

    public void cancelAll() {
        for (DownloadTask task : tasks)
            task.cancel();
        tasks.clear();
    }

    /**
     * Only the first matching task is removed. Removing inside the loop is allowed because
     * LinkedBlockingQueue iterators do not throw on concurrent change, and the method returns
     * right away.
     */
    public void cancel(String fileName) {
        for (DownloadTask task : tasks) {
            if (task.getFileName().equals(fileName)) {
                task.cancel();
                tasks.remove(task);
                return;
            }
        }
    }

    public boolean isDownloading(String fileName) {
        for (DownloadTask task : tasks) {
            if (task.getFileName().equals(fileName) && task.isRunning()) {
                return true;
            }
        }
        return false;
    }

    private final class DownloadTask implements Runnable {
        private String fileName;
        /**
         * This flag is written on the task thread and read by startDownload and isDownloading on
         * other threads, hence volatile.
         */
        private volatile boolean running;
        private String url;
        private File dir;
        /**
         * Set only from the listener, so it stays 0 if no chunk was ever received, and run treats
         * that as failure.
         */
        private long total;
        private long downloaded;
        private FileDownloader downloader;

        public DownloadTask(String url, String fileName, File dir) {
            this.fileName = fileName;
            this.url = url;
            this.dir = dir;
        }

        public void cancel() {
            if (downloader != null)
                downloader.pause();
        }

        public String getFileName() {
            return fileName;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Returns 1 only when the path contains "Filters" but not "Cameras": ".../Filters/x" gives
         * 1, while ".../Cameras/Filters" gives 0.
         */
        private int getMessageType(){

            boolean isCamera = true;
            String path = dir.getAbsolutePath();

            if(  !path.contains("Cameras")
                    && path.contains("Filters")  ){
                isCamera = false;
            }
            return isCamera ? 0 : 1;
        }

        /**
         * Called on the download thread after every chunk written.
         */
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(int completedSize, int totalSize) {
                total = totalSize;
                Message msg = new Message();
                msg.obj = url;
                msg.arg1 = getMessageType();
                if (completedSize < totalSize) {
                    msg.what = 1;
                    // Float division keeps the fraction: 512 of 2048 gives 0.25 × 100 = 25, where
                    // int division would give 0.
                    msg.arg2 = (int)(((float)completedSize/(float)totalSize) * 100f );
                } else {
                    msg.what = 2;
                    msg.arg2 = 100;
                    // Removed before the message goes out, so isDownloading is already false and a
                    // later start creates a new task.
                    tasks.remove(DownloadTask.this);
                    // Unpacking happens before sendMessage, so the receiver of what 2 finds the
                    // files already extracted.
                    if (url.contains(".zip")) {

                        // filter_1 is extracted to a fixed place under the filters directory.
                        // Every other zip goes to dir/fileName/.
                        if(dir.getName().equals("filter_1")) {
                            String path = MediaFiles.getFiltersDir() + "1" + File.separator + "filter_1";
                            ZipUtils.unzipTo(downloader.getOutputFile(), path);

                        } else if(url.contains("filter_")) {
                            String path = dir.getAbsolutePath() + File.separator + fileName + File.separator;
                            ZipUtils.unzipTo(downloader.getOutputFile(), path);
                        } else {
                            String path = dir.getAbsolutePath() + File.separator + fileName + File.separator;
                            ZipUtils.unzipTo(downloader.getOutputFile(), path);
                        }
                    }
                }
                // Only progress and completion messages carry this key; the failure messages built
                // in run do not.
                msg.getData().putString("downname", fileName);
                handler.sendMessage(msg);
            }
        };

        @Override
        public void run() {
            try {
                running = true;
                downloader = new FileDownloader(WSApplication.getAppContext(), fileName, url);
                downloaded = downloader.download(dir, listener);
                // total 0 means no chunk arrived, and downloaded < total means the loop stopped
                // early, as after cancel. For example, pausing at 1024 of 2048 leads to a what -1
                // message.
                if (total == 0 || downloaded == 0 || downloaded < total) {
                    Message msg = new Message();
                    msg.what = -1;
                    msg.obj = url;
                    msg.arg1 = getMessageType();
                    handler.sendMessage(msg);
                }
                running = false;
            } catch (Exception e) {
                e.printStackTrace();
                running = false;
                Message msg = new Message();
                msg.what = -1;
                msg.obj = url;
                msg.arg1 = getMessageType();
                handler.sendMessage(msg);
            }
        }
    }
}
