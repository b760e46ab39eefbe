/*
 * Runs the share queue in the background: start launches the service once per run, and onStart
 * hands this object to the ShareTaskManager singleton as its listener. Each task event then
 * broadcasts task_state_changed, posts the manager to ShareNotifier and saves the tasks, while
 * progress events only post to the notifier.
 */
package milero.activity.share;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import milero.share.ShareNotifier;
import milero.share.ShareTaskManager;

import wshz.share.ShareHelper;
import wshz.share.utils.ShareTask;

public class ShareTaskService extends Service implements
		ShareHelper.ShareTaskListener {
	/**
	 * Static, so start skips starting again until onDestroy clears it.
	 */
	private static boolean running = false;
	private ShareTaskManager shareManager;
	private static Handler handler;
	private static ShareNotifier shareHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void start(Context context) {
		if (!running) {
			running = true;
			Intent intent = new Intent(context, ShareTaskService.class);
			// 268435456 is FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(268435456);
			context.startService(intent);
		}
	}

	public static void stop(Context context) {
		Intent intent = new Intent(context, ShareTaskService.class);
		intent.setFlags(268435456);
		context.stopService(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		running = true;
		shareHandler = new ShareNotifier(this);
		shareManager = ShareTaskManager
				.getInstance(getApplicationContext());
		shareManager.startSharing((ShareHelper.ShareTaskListener) this);
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		running = false;
		handler = null;
		shareHandler = null;
		super.onDestroy();
	}

	/**
	 * Order per event: broadcast, notifier message, then save.
	 */
	private void notifyTaskChanged() {
		broadcastStateChanged();
		sendProgressMessage();
		shareManager.saveTasks();
	}

	private void sendProgressMessage() {
		if (shareHandler != null) {
			Message msg = shareHandler.obtainMessage();
			msg.obj = shareManager;
			shareHandler.sendMessage(msg);
		}
	}

	private void broadcastStateChanged() {
		Intent intent = new Intent("task_state_changed");
		sendBroadcast(intent);
	}

	@Override
	public void onTaskStarted() {
		notifyTaskChanged();
	}

	@Override
	public void onTaskAdded() {
		notifyTaskChanged();
	}

	@Override
	public void onTaskDeleted(ShareTask task) {
		notifyTaskChanged();
	}

	@Override
	public void onTaskFinished(ShareTask task, boolean upload) {
		notifyTaskChanged();
	}

	@Override
	public void onAllTaskFinised() {
		notifyTaskChanged();
	}

	@Override
	public void onAllTaskCleared() {
		notifyTaskChanged();
	}

	@Override
	public void onProgress(ShareTask task) {
		// Progress only updates the notifier, with no broadcast and no save.
		if (shareHandler != null) {
			Message messsage = shareHandler.obtainMessage();
			messsage.obj = shareManager;
			shareHandler.sendMessage(messsage);
		}
	}
}
