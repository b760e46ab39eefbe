/*
 * Sets up process-wide services when the app starts and holds shared state reached through the
 * static getInstance and getAppContext. onCreate runs in a fixed order: instance, utilities,
 * analytics and device type, then preferences, including a one-time clear on first launch. The log
 * folder is then set again, followed by the crash handler, version code, image-folder clearing,
 * the SNS name arrays, share helpers, media cache restore, smile settings, the request layer and
 * the mall image loader. onConfigurationChanged reloads the SNS arrays when the locale changes.
 * The inner crash handler writes each uncaught stack trace to a time-named file in the log folder
 * and then kills the process.
 */
package milero.activity;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.network.request.RequestManager;
import com.baidu.android.feedback.FeedbackApi;
import com.camera.CameraController;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileLogger;
import com.camera.anim.FileUtils;
import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.database.MediaCache;
import com.velraria.DeviceHelper;
import com.flurry.android.FlurryAgent;
import milero.activity.wxapi.WxShareHelper;
import milero.mall.image.ImageLoader;
import milero.share.sns.ShareLists;
import milero.share.sns.ShareUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class WSApplication extends Application {

    static {
        // Runs when the class loads, before onCreate, so logging has a folder from the start.
        FileLogger.initLogDir(MediaFiles.getLogDir());
        Log.v("WSApplication", "Release mode");
    }

    /**
     * Stays -1 if the package lookup in onCreate fails.
     */
    private int versionCode = -1;
    private Resources resources;
    public boolean needsSetup = true;
    public boolean loggingEnabled = false;
    private String logDirectory;
    private CrashHandler crashHandler;
    private boolean modesUpdatePending = false;
	
    // 商城相关类
    public ImageLoader mallManager;

    public SmileSettings smileSettings;

    private Configuration lastConfiguration;

    private static WSApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getAppContext, used a few lines below, does not return null.
        instance = this;
        ApplicationUtils.init(this);
        FlurryAgent.init(getAppContext(), "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEnabled(false);
        FileLogger.setVersion(ApplicationUtils.getAppVersion());
        DeviceHelper.detectDeviceType(this);
        PrefsUtil.initialize(this);
        // When "is_new" is missing or false, all preferences except is_new are cleared and the
        // flag is set, so this branch runs once unless the flag is lost.
        if (!PrefsUtil.getBoolean("is_new", false)) {
            PrefsUtil.clearPreservingIsNew();
            PrefsUtil.putBoolean("is_new", true);
        }
        // Set again now that the preferences can say which storage holds the log folder.
        FileLogger.initLogDir(MediaFiles.getLogDir());
        resources = getResources();
        // The constructor sets logDirectory and creates its "uncaught/" folder from the log path
        // current at this point.
        crashHandler = new CrashHandler();

        // 百度反馈注册
        FeedbackApi.getInstance(this).setApiKey("YOUR_BAIDU_FEEDBACK_API_KEY");

        // Applies to every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        try {
            // On NameNotFoundException, versionCode keeps -1.
            versionCode = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The image folder is emptied on every start of the process.
        FileUtils.clearDirectory(MediaFiles.getImageDir());
        loadSnsNames();
        initPlaceholder();
        WxShareHelper.getInstance(getApplicationContext());
        MediaCache.getInstance().restoreBackup(this);
        // Must come after PrefsUtil.initialize, because the constructor reads the sensitivity
        // preference.
        smileSettings = new SmileSettings();
        RequestManager.init(this);
		
		// 商城
		mallManager = new ImageLoader(this, MediaFiles.getFiltersDir());
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isModesUpdatePending() {
        return modesUpdatePending;
    }

    public void setModesUpdatePending(boolean modesUpdatePending) {
        this.modesUpdatePending = modesUpdatePending;
    }

    public static WSApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Returns null until onCreate has set the instance.
        return instance == null ? null : instance.getApplicationContext();
    }

    private void loadSnsNames() {
        // Each pair of fields points to the same array object, so the two names always agree.
        ShareLists.snsKeys = ShareLists.firstList = resources.getStringArray(R.array.sns_names);
        ShareLists.snsLabels = ShareLists.secondList = resources.getStringArray(R.array.sns_viewNames);
    }

    private void initPlaceholder() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Compares with the configuration saved last time before saving the new one; the first
        // call always counts as a change because lastConfiguration starts null.
        onLocaleChanged(newConfig);
        super.onConfigurationChanged(newConfig);
        lastConfiguration = new Configuration(newConfig);
    }

    private void onLocaleChanged(Configuration newConfig) {

        // Only the locale is compared; other configuration changes leave the lists alone.
        boolean changed =
                lastConfiguration == null ||
                        !lastConfiguration.locale.equals(newConfig.locale);

        if (changed) {

            ShareLists.snsKeys = ShareLists.firstList = getResources().getStringArray(R.array.sns_names);
            ShareLists.snsLabels = ShareLists.secondList = getResources().getStringArray(R.array.sns_viewNames);

            // The saved instant-share selection is turned into a name, and it is removed when that
            // name is not in the reloaded list; an absent selection is looked up as -1.
            if (!Arrays.asList(ShareLists.firstList).contains(
                    ShareUtils.getSnsName(PrefsUtil.getInt("instant_current_selection", -1)))) {
                PrefsUtil.remove("instant_current_selection");
            }
        }
    }

    public static class SmileSettings {

        /**
         * Sensitivity is read from preferences with a default of 1, and enabled always starts
         * true.
         */
        public int sensitivity = 1;
        public boolean enabled = true;

        public SmileSettings() {
            sensitivity = PrefsUtil.getInt("smile_detection_sensitivity", 1);
        }
    }

    private class CrashHandler implements Thread.UncaughtExceptionHandler {

        public CrashHandler() {
            // Writes the outer field logDirectory; the trailing slash lets file names be appended
            // directly.
            logDirectory = MediaFiles.getLogDir() + "uncaught/";
            File dir = new File(logDirectory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        @Override
        public void uncaughtException(Thread paramThread, Throwable ex) {
            // The camera and notifications are released before logging, so they are not left held
            // after the process is killed below.
            CameraController.releaseCamera();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            FileLogger.error("WSApplication",
                    "============ A uncaught exception happened, detail as followed ===========");
            ex.printStackTrace();
            PrintStream printStream = null;
            ByteArrayOutputStream bos = null;
            String log = null;
            try {
                // The stack trace is printed into memory to get it as a String; if that fails, log
                // stays null.
                bos = new ByteArrayOutputStream();
                printStream = new PrintStream(bos);
                ex.printStackTrace(printStream);
                byte[] data = bos.toByteArray();
                log = new String(data);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (printStream != null) {
                        printStream.flush();
                        printStream.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Local time down to the second, in dashes; two crashes in the same second map to one
            // file, and writeLogFile replaces any existing file.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            String fileName = dateFormat.format(new Date());
            File logFile = new File(logDirectory + fileName);
            writeLogFile(logFile, log);
            FileLogger.error("WSApplication", "error log file is " + fileName);
            // Kills the process directly, so the platform's default crash handling does not run.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        private void writeLogFile(File file, String log) {
            FileOutputStream fos = null;
            try {
                // An existing file is deleted first, so only the newest trace is kept under that
                // name.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                fos = new FileOutputStream(file);
                // Written in the platform default charset.
                fos.write(log.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
