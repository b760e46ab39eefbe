/*
 * Runs a started, unbound Android service that connects the shared DownloadManager to the status
 * bar. On creation it gets the notification manager and resources, then installs a listener. The
 * listener builds one custom notification per item in onStart, moves its progress bar in
 * onProgress, and rewrites it into a finished or failed state in onComplete and onFailed. Each
 * notification is posted under the id kept in the item's progress field, so every later update
 * replaces the same entry. The static running flag stops start from sending repeat start requests
 * while the service is alive.
 */
package com.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class DownLoadService extends Service {
    /**
     * Static and set before the service exists, so start skips further requests from the first
     * call until onDestroy clears it.
     */
    private static boolean running = false;
    private DownloadManager downloader;
    private NotificationManager notificationManager;
    private Resources resources;

    /**
     * DownloadManager.enqueue calls this after every added item, but only the first call while
     * running is false reaches startService.
     */
    public static void start(Context ctx) {
        if (!running) {
            running = true;
            Intent intent = new Intent(ctx, DownLoadService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startService(intent);
        }
    }

    public static void stop(Context ctx) {
        Intent intent = new Intent(ctx, DownLoadService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initSystemServices();
        // Must follow initSystemServices because the callbacks use notificationManager and
        // resources. setListener also starts the manager's worker thread, so downloads begin only
        // once the service is created.
        initDownloader();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Also marks the service as running when it was started by some other caller than start.
        running = true;
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    private void initSystemServices() {
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        resources = getResources();
    }

    private void initDownloader() {
        downloader = DownloadManager.getInstance(getApplicationContext());
        downloader.setListener(new DownloadManager.DownloadListener() {
            @Override
            public void onProgress(DownloadItem item, int progress) {
                // Stays null until onStart has stored a notification on the item; until then the
                // update is dropped.
                Notification notification = item.getNotification();
                if (notification != null) {
                    notification.contentView.setProgressBar(R.id.noti_progress, 100, progress, false);
                    // getProgress returns the notification id assigned in onStart, not a
                    // percentage.
                    notificationManager.notify(item.getProgress(), notification);
                }
            }

            @Override
            public void onStart(DownloadItem item) {
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_download);
                Notification notification = new Notification();
                notification.contentView = contentView;
                // Reuses the progress field as the notification id, derived from the URL's hash
                // code, so two items with the same URL share one status bar entry.
                item.setProgress(item.getUrl().hashCode());
                // A missing or unreadable icon asset only leaves the icon view unset; the
                // notification is still posted.
                try {
                    InputStream iconStream = getAssets().open(item.getIconPath());
                    try {
                        notification.contentView.setImageViewBitmap(R.id.app_icon, BitmapFactory.decodeStream(iconStream));
                    } finally {
                        iconStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                notification.tickerText = item.getName();
                notification.contentView.setTextViewText(R.id.noti_name, item.getName());
                // On API 14 and later, the name and result texts are forced to opaque white.
                if (Build.VERSION.SDK_INT >= 14) {
                    notification.contentView.setTextColor(R.id.noti_name, 0xffffffff);
                    notification.contentView.setTextColor(R.id.noti_result, 0xffffffff);
                }
                notification.contentView.setViewVisibility(R.id.noti_progress_container, View.VISIBLE);
                notification.contentView.setViewVisibility(R.id.noti_result, View.GONE);
                // Ongoing, so the entry cannot be swiped away while the download runs.
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notification.when = System.currentTimeMillis();
                notification.icon = R.anim.noti_down_anim;
                Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Tapping the in-progress entry opens CaptureActivity and clears any activities
                // above it.
                notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent, 0);
                item.setNotification(notification);
                notificationManager.notify(item.getProgress(), notification);
            }

            @Override
            public void onComplete(DownloadItem item) {
                Intent intent = new Intent(Intent.ACTION_VIEW); // 设定为ACTION_VIEW
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Points at the saved file with the Android package MIME type, so tapping the
                // finished entry hands the file to the installer.
                intent.setDataAndType(Uri.fromFile(new File(item.getSavePath())), "application/vnd.android.package-archive");
                // 关闭进度条
                notificationManager.cancel(item.getProgress());
                Notification notification = item.getNotification();
                notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                notification.icon = R.drawable.noti_ok;
                notification.contentView.setViewVisibility(R.id.noti_progress_container, View.GONE);
                notification.contentView.setViewVisibility(R.id.noti_result, View.VISIBLE);
                notification.contentView.setTextViewText(R.id.noti_result, resources.getString(R.string.noti_down_successful));
                // Tapping now removes the entry, but the ongoing flag still keeps it from being
                // swiped away.
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
                notificationManager.notify(item.getProgress(), notification);
            }

            @Override
            public void onFailed(DownloadItem item) {
                Notification notification = item.getNotification();
                notification.icon = R.drawable.noti_error;
                notification.contentView.setViewVisibility(R.id.noti_progress_container, View.GONE);
                notification.contentView.setViewVisibility(R.id.noti_result, View.VISIBLE);
                notification.contentView.setTextViewText(R.id.noti_result, resources.getString(R.string.noti_download_fail));
                // Only auto cancel here, so the failed entry can be swiped away. Tapping it also
                // removes it and still opens CaptureActivity.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(item.getProgress(), notification);
            }
        });
    }
}
