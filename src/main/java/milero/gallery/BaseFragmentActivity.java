/*
 * Shared base for the app's fragment activities. Each instance is registered with ActivityStack
 * from creation to destruction. Lifecycle events and time on screen are reported through
 * AnalyticsUtil, and screen metrics are refreshed on resume and on configuration change. The media
 * database is backed up when the last activity is destroyed or when the app leaves the foreground.
 * Subclasses assign dialog so that it is dismissed on resume and stop, and they override
 * pauseTasks to add work at pause.
 */
package milero.gallery;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.analytics.AnalyticsUtil;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.ToastUtil;
import com.database.MediaCache;

import java.util.HashMap;
import java.util.Map;

import milero.activity.ActivityStack;
import milero.popup.BasePopupWindow;

/**
 * Base class for fragment activities. Handles the shared lifecycle work such
 * as analytics sessions and event logging.
 */
public class BaseFragmentActivity extends FragmentActivity {

    protected BasePopupWindow dialog;
    /**
     * Reusable scratch map: logEvent puts one entry in it, sends it and empties it. It must exist
     * before the first lifecycle event is logged, which is why onCreate creates it.
     */
    private Map eventParams;
    private String pageName;
    /**
     * Time of the last isIntervalElapsed call that returned true. Starting at 0 makes the first
     * call succeed.
     */
    private long lastActionTime = 0;
    /**
     * milliseconds
     */
    private long pauseTime;
    /**
     * milliseconds
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityStack.push(this);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        eventParams = new HashMap();
        pageName = getLocalClassName();
    }

    @Override
    protected void onDestroy() {
        eventParams.clear();
        ActivityStack.remove(this);

        // The database is backed up here only when this was the last tracked activity.
        if (ActivityStack.size() < 1) {
            MediaCache.getInstance().backupDatabase(getApplicationContext());
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsUtil.startSession(this);
        logEvent(pageName, "onStart", "");
    }

    @Override
    protected void onStop() {
        logEvent(pageName, "onStop", "");
        AnalyticsUtil.endSession(this);

        super.onStop();

        // Covers the app going to the background while activities are still on the stack, where
        // the backup in onDestroy would not run.
        if (!ActivityStack.isAppRunningForeground(this)) {
            MediaCache.getInstance().backupDatabase(getApplicationContext());
        }
        dismissDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        dismissDialog();

        logEvent(pageName, "onResume", "");
        // Paired with pauseTime in onPause to measure how long the page was visible.
        startTime = System.currentTimeMillis();
        ApplicationUtils.initScreenMetrics(this);
    }

    @Override
    protected void onPause() {
        pauseTasks();
        pauseTime = System.currentTimeMillis();
        logEvent(pageName, "onPause", "");

        // Reports time on screen in milliseconds as a string label under the KeepTime page. A page
        // resumed at 10000 and paused at 25000 reports "15000".
        logEvent("KeepTime", pageName, pauseTime - startTime + "");
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // update screen metrics
        ApplicationUtils.initScreenMetrics(this);
    }

    @Override
    public void onLowMemory() {
        // force trigger GC
        super.onLowMemory();
        System.gc();
    }

    protected void pauseTasks() {
        ToastUtil.cancel();
    }

    protected void logEvent(String pageName, String event, String label) {
        eventParams.put(event, label);
        AnalyticsUtil.logAnalyticsEvent(pageName, eventParams);

        eventParams.clear();
    }

    protected void logEvent(String pageName, Map params) {
        AnalyticsUtil.logAnalyticsEvent(pageName, params);
    }

    protected void logSwitchView(String pageName, String view) {
        AnalyticsUtil.logSwtichViewEvent(pageName, view);
    }

    /**
     * Throttle check: it returns true and restarts the window only when more than interval ms have
     * passed since the last true result. With interval 500, calls at 1000, 1300 and 1600 ms return
     * true, false, true, because a false result leaves lastActionTime unchanged.
     */
    protected boolean isIntervalElapsed(long interval) {
        boolean elapsed = false;
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastActionTime) > interval) {
            lastActionTime = currentTime;
            elapsed = true;
        }
        return elapsed;
    }
    
    protected void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }
}
