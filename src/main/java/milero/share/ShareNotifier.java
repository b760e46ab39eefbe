/*
 * Turns progress messages that carry a ShareTaskManager into one status-bar notification under id
 * 1943. While work remains, it shows a progress bar that cannot be cleared. When every size is
 * counted and no task is in state 0, it switches to a summary layout that cancels itself on tap.
 * The context is held weakly, and the notification object is reused across updates while its
 * layout is rebuilt each time.
 */
package milero.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.RemoteViews;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import milero.activity.R;
import milero.activity.share.ShareTasksActivity;

import wshz.share.utils.ShareTask;

public class ShareNotifier extends Handler {

    NotificationManager manager;
    private final int NOTIFICATION_ID = 1943;

    /**
     * Held weakly; once the context is gone, updates are ignored.
     */
    private WeakReference contextRef;
    private Notification notification;
    private RemoteViews views;

    public ShareNotifier(Context context){
        contextRef = new WeakReference(context);
        setup(context);
    }

    /**
     * Builds the notification with an immutable intent that opens ShareTasksActivity in a new
     * task, then cancels any notification already shown under the same id.
     */
    private void setup(Context context){
        views = new RemoteViews(context.getPackageName(), R.layout.notification_share);
        this.notification = new Notification();
        notification.contentView = views;
        notification.icon = R.drawable.icon_app;
        Intent intent = new Intent(context, ShareTasksActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        notification.contentIntent = pendingIntent;

        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void handleMessage(Message msg){
        updateProgress(msg);
    }

    private int totalCount;
    private int successCount;
    private int failCount;
    private int pendingCount;
    private long doneSize = 0;
    private long totalSize;
    private int percent = 0;

    public void updateProgress(Message msg) {
        ShareTaskManager taskManager = (ShareTaskManager) msg.obj;
        Context context = (Context) contextRef.get();
        if ((taskManager == null) || (context == null)) {
            return;
        }
        totalCount = taskManager.getTotalCount();
        failCount = taskManager.getFailedCount();
        successCount = taskManager.getSucceededCount();
        // Example: 10 total, 6 succeeded and 1 failed gives 3 pending.
        pendingCount = totalCount - successCount - failCount;

        doneSize = 0;
        totalSize = 0;
        boolean hasPending = false;
        int idx = 0;
        // Walks the indices below getPendingCount. A task in state 0 adds its current size and
        // marks work as still running, states -1 and 1 add the full real size, and every task adds
        // its real size to the total.
        for (; idx < taskManager.getPendingCount(); idx++) {
            ShareTask task = taskManager.getTask(idx);
            if (task.getTaskState() == 0) {
                doneSize += task.getCurrentSize();
                hasPending = true;
            }
            if ((task.getTaskState() == -1) || (task.getTaskState() == 1)) {
                doneSize += task.getRealSize();
            }
            totalSize += task.getRealSize();
        }
        // Example: 30 done of 120 gives 25. With no tasks both sums are 0, and the double division
        // gives NaN, which the int cast turns into 0.
        percent = (int) (doneSize * 100.0D / totalSize);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources resources = context.getResources();
        // The summary layout is used only when the done size reaches the total and no task is in
        // state 0; auto-cancel removes it once tapped.
        if (doneSize >= totalSize && !hasPending) {
            views = new RemoteViews(context.getPackageName(), R.layout.notification_share_handler);
            notification.contentView = views;
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            notification.icon = R.drawable.noti_up1;
            StringBuffer txtBuffer = new StringBuffer();
            views.setTextViewText(R.id.noti_share_process, resources.getString(R.string.share_status));
            if (failCount == 0) {
                views.setTextViewText(R.id.noti_share_result, context.getResources().getString(R.string.share_all_success));
            } else {
                // Example: 5 succeeded and 2 failed fills the first string with 7 and the second
                // with 2.
                txtBuffer.append(String.format(resources.getString(R.string.share_noti_result_1), failCount + successCount))
                        .append(" ").append(String.format(resources.getString(R.string.share_noti_result_3), failCount));
                views.setTextViewText(R.id.noti_share_result, txtBuffer.toString());
            }
            views.setTextViewText(R.id.noti_share_time, currentTimeText(context));
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            notification.icon = R.drawable.noti_up1;
            // No-clear keeps the progress notification from being dismissed while work remains; a
            // fresh RemoteViews on each update stops its action list from growing.
            notification.flags = Notification.FLAG_NO_CLEAR;

            views = new RemoteViews(context.getPackageName(), R.layout.notification_share);
            notification.contentView = views;
            views.setProgressBar(R.id.noti_progress, 100, percent, false);
            views.setTextViewText(R.id.noti_share_time, currentTimeText(context));
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public String currentTimeText(Context context) {
        // A system setting time_12_24 equal to 24 selects 24-hour time; any other value, including
        // unset, gives the AM/PM marker followed by 12-hour time.
        String str = "24".equals(android.provider.Settings.System.getString(context.getContentResolver(), "time_12_24")) ? "HH:mm" : "a hh:mm";
        SimpleDateFormat fmt = new SimpleDateFormat(str);
        return fmt.format(new Date());
    }
}
