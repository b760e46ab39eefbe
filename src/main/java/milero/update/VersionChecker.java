package milero.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.camera.anim.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import milero.activity.ActivityStack;
import milero.activity.R;
import milero.dialog.UpdateDialog;

/**
 * Asks the update server for the newest version and tells the handler: MSG_NEW_VERSION (arg1 =
 * the server's version code) when it is newer than the installed one, MSG_LATEST when not,
 * MSG_ERROR when the server can't be reached or its answer can't be read. The answer is
 * {"versionCode": n, "url": "...", "changeLog": "..."}.
 */
public class VersionChecker {

	public static final String CHECK_URL = "http://update.milero.example/android/version";

	public static final int MSG_NEW_VERSION = 4128;
	public static final int MSG_LATEST = 4129;
	public static final int MSG_ERROR = 4130;

	private final Context context;
	private final Handler handler;
	private String downloadUrl;
	private String changeLog;

	public VersionChecker(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void checkForUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int what = MSG_ERROR;
				int serverVersion = -1;
				try {
					Bundle params = new Bundle();
					params.putString("package", context.getPackageName());
					String body = HttpUtils.sendRequestString(CHECK_URL, "GET", params);
					if (body != null) {
						JSONObject json = new JSONObject(body);
						serverVersion = json.getInt("versionCode");
						downloadUrl = json.optString("url", null);
						changeLog = json.optString("changeLog", "");
						what = serverVersion > getVersionCode() ? MSG_NEW_VERSION : MSG_LATEST;
					}
				} catch (JSONException e) {
					what = MSG_ERROR;
				} catch (Exception e) {
					what = MSG_ERROR;
				}
				handler.obtainMessage(what, serverVersion, 0).sendToTarget();
			}
		}).start();
	}

	/**
	 * The installed version code, or -1 when it can't be read.
	 */
	public int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getChangeLog() {
		return changeLog;
	}

	/**
	 * Shows the change log over the screen on top; its OK button opens the download url.
	 */
	public static void showUpdateDialog(String url, String changeLog) {
		Activity activity = ActivityStack.peekTop();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		UpdateDialog dialog = new UpdateDialog(activity, R.style.DialogStyle, url, changeLog);
		dialog.loadHtml(changeLog);
		dialog.show();
	}
}
