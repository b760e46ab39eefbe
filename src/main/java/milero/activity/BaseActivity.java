/*
 * Base for the app's activities: each one is pushed on ActivityStack when created and removed when
 * destroyed. The MediaCache database is backed up when the last one is destroyed, or when a stop
 * leaves the app out of the foreground. Lifecycle steps are logged through AnalyticsUtil, with one
 * session per start/stop and the time from resume to pause sent as KeepTime.
 */
package milero.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;

import com.analytics.AnalyticsUtil;
import com.database.MediaCache;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import milero.popup.BasePopupWindow;

public abstract class BaseActivity extends Activity {

	private long startTime;

	private long endTime;
	/**
	 * 0 lets the first checkClickInterval call pass.
	 */
	private long lastClickTime = 0;

	/**
	 * Scratch map: logEvent fills one entry, sends it and clears it, so each event carries one
	 * parameter.
	 */
	private Map analyticsParams;

	private String activityName;
	protected BasePopupWindow loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityStack.push(this);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		analyticsParams = new HashMap();
		activityName = getLocalClassName();
	}

	@Override
	protected void onDestroy() {
		analyticsParams.clear();
		ActivityStack.remove(this);
		if (ActivityStack.size() < 1) {
			MediaCache.getInstance().backupDatabase(getApplicationContext());
		}

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsUtil.startSession(this);
		logEvent(activityName, "onStart", "");
	}

	@Override
	protected void onStop() {
		logEvent(activityName, "onStop", "");
		AnalyticsUtil.endSession(this);
		super.onStop();

		if (!ActivityStack.isAppRunningForeground(this)) {
			MediaCache.getInstance().backupDatabase(getApplicationContext());
		}
		
		dismissLoadingDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		logEvent(activityName, "onResume", "");
		startTime = System.currentTimeMillis();
		ApplicationUtils.initScreenMetrics(this);
	}

	@Override
	protected void onPause() {
		cancelToast();
		endTime = System.currentTimeMillis();
		logEvent(activityName, "onPause", "");
		// Milliseconds since the last onResume; for example, a resume at 1000 and a pause at 4500
		// log "3500".
		logEvent("KeepTime", activityName, "" + (endTime - startTime));
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ApplicationUtils.initScreenMetrics(this);
	}

	protected void showToast(int resId) {
		ToastUtil.show(this, resId, 1);
	}
	
	protected void cancelToast(){
		ToastUtil.cancel();
	}

	public boolean checkStorage() {
		long availableBytes = ActivityStack.getAvailableStorageBytes();
		// require at least 5 MB of free storage
		if (availableBytes < 5242880L) {
			// A negative byte count means storage can't be read and shows the error toast; a low
			// positive count shows the low-space toast.
			showToast(availableBytes < 0 ? R.string.common_sdcard_error : R.string.common_sdcard_low);
			return false;
		}
		return true;
	}

	public boolean checkSdcardAvailable() {
		long availableBytes = ActivityStack.getAvailableStorageBytes();
		if (availableBytes < 0) {
			showToast(R.string.common_sdcard_error);
			return false;
		}
		return true;
	}

	protected void logEvent(String eventName, String param, String value) {
		analyticsParams.put(param, value);
		AnalyticsUtil.logAnalyticsEvent(eventName, analyticsParams);
		analyticsParams.clear();
	}

	protected void logEventMap(String eventName, final Map value) {
		AnalyticsUtil.logAnalyticsEvent(eventName, value);
	}

	protected void logSwitchView(String oldView, String newView) {
		AnalyticsUtil.logSwtichViewEvent(oldView, newView);
	}

	protected boolean checkClickInterval(long milliseconds) {
		long currentClickTime = System.currentTimeMillis();
		// Records the time only for accepted clicks, so rejected clicks don't extend the wait.
		if (currentClickTime - lastClickTime > milliseconds) {
			lastClickTime = currentClickTime;
			return true;
		}
		return false;
	}
	
	protected void dismissLoadingDialog(){
		if(loadingDialog != null){
			loadingDialog.dismiss();
		}
	}
}
