/*
 * Keeps one static list of the app's activities in push order, so the last entry is the top. push
 * and remove maintain the list, and peekTop, peekPrevious and findActivity read it. returnToHome,
 * restartActivity, finishAllOf and exitAll walk it to finish activities. exitAll also stops
 * downloads and clears the mall image memory held by WSApplication. The remaining static helpers
 * do not touch the list: one measures free storage on the volume chosen in preferences, one turns
 * a Uri into a file path, and one checks whether the app's process is in the foreground.
 */
package milero.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.camera.anim.FileLogger;
import com.camera.anim.PrefsUtil;
import com.camera.anim.StorageVolumes;
import com.database.ImageIndex;
import milero.mall.download.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityStack {

    private static ActivityStack instance = null;
    /**
     * Index order equals push order, so index size()-1 is the top and index 0 the oldest entry;
     * every method here reads and writes this one shared list.
     */
    private static ArrayList activityList = new ArrayList();

    /**
     * get available space of the storage selected in the settings
     *
     * @return -1 if external storage is not mounted, else the available bytes
     */
    public static long getAvailableStorageBytes() {

        // The primary external state is checked first, so -1 comes back whenever it is not
        // mounted, even if the preference points at the removable card.
        final String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return -1;
        } else if (PrefsUtil.getBoolean("extenrnal_sdcard", false)) {

            // With the "extenrnal_sdcard" preference set, the volume found by StorageVolumes is
            // measured instead of the primary one, and -1 comes back when none is found.
            String sdPath = StorageVolumes.getInstance().findExternalVolume(
                    WSApplication.getAppContext());
            if (sdPath == null) {
                return -1;
            }

            StatFs sf = new StatFs(sdPath);
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // Free bytes are available blocks times block size, as a long; for example 1000 blocks
            // of 4096 bytes give 4,096,000.
            return availCount * blockSize;

        } else {
            File env = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(env.getPath());
            long blockSize = stat.getBlockSize();
            long availCount = stat.getAvailableBlocks();
            return availCount * blockSize;
        }
    }

    public static void returnToHome(Context context) {
        Activity activity;
        Class activityClass;
        // Walks from top to bottom, finishing everything that is not exactly HomeActivity; entries
        // are finished but not removed from the list here.
        int i = activityList.size() - 1;
        for (; i >= 0; i--) {
            activity = (Activity) activityList.get(i);
            if (activity != null) {
                activityClass = activity.getClass();
                if (activityClass != HomeActivity.class) {
                    activity.finish();
                }
            }
        }
        // findActivity still sees the entries just finished, so a new HomeActivity is started only
        // when no HomeActivity instance is in the list at all.
        if (findActivity(HomeActivity.class) == null) {
            context.startActivity(new Intent(context, HomeActivity.class));
        }
        return;
    }

    public static void restartActivity(Context context, Class clazzActivity) {
        // Every listed instance of the class is finished and removed first, then one new instance
        // is started; it is not pushed here.
        finishAllOf(clazzActivity);
        context.startActivity(new Intent(context, clazzActivity));
        return;
    }

    public static void push(Activity aty) {
        activityList.add(aty);
        return;
    }

    public static void remove(Activity aty) {
        activityList.remove(aty);
        return;
    }

    public static int size() {
        return activityList.size();
    }

    public static void finishAllOf(Class clazzActivity) {
        Object activity = null;
        Object activityClass;
        // The loop runs over a copy because matching entries are removed from activityList inside
        // it, which would shift the indexes of a list being walked.
        ArrayList tempActivityArray = new ArrayList(activityList);

        for (int i = tempActivityArray.size() - 1; i >= 0; i--) {
            activity = tempActivityArray.get(i);
            if (activity != null) {
                activityClass = ((Activity) activity).getClass();
                if (activityClass == clazzActivity) {
                    // Removal comes before finish, so peekTop and findActivity no longer return
                    // the activity while it is closing.
                    activityList.remove(activity);
                    ((Activity) activity).finish();
                }
            }
        }
        tempActivityArray.clear();
        tempActivityArray = null;
         return;
    }

    public static Activity peekTop() {
        Activity activity = null;
        // Returns null on an empty list.
        if (activityList != null && activityList.size() > 0) {
            activity = (Activity) activityList.get(activityList.size() - 1);
        }
        return activity;
    }

    public static Activity peekPrevious() {
        Activity activity = null;
        // Needs at least two entries; for a list of size 3 it returns index 1, the entry just
        // below the top.
        if (activityList != null && activityList.size() > 1) {
            activity = (Activity) activityList.get(activityList.size() - 2);
        }
        return activity;
    }

    public static Activity findActivity(Class activityclass) {
        int i;
        Activity activity;
        // Scans from index 0, so the oldest matching instance wins; the class test is exact, so
        // subclasses never match.
        for (i = 0; i < activityList.size(); i++) {
            activity = (Activity) activityList.get(i);
            if (activity != null && activity.getClass() == activityclass) {
                return activity;
            }
        }
        return null;
    }

    public static void exitAll(Context context) {
        Activity activity;
        FileLogger.verbose("ActivityHelp", "exit");
        // Takes entries from the front until the list is empty, so the list is empty afterwards
        // and activities are finished oldest first.
        while (!activityList.isEmpty()) {
            activity = (Activity) activityList.remove(0);
            if (activity != null) {
                activity.finish();
            }
        }

        // Runs after every activity is finished, and goes through WSApplication.getInstance, so
        // the application must already be created.
        DownloadManager.getInstance().cancelAll();
		WSApplication.getInstance().mallManager.clearMemory();
    }

    /**
     * Resolves a path from an uri: "file://" uris give their decoded path,
     * "content://" uris are looked up, any other uri gives its path.
     */
    public static String resolvePath(Context context, Uri uri) {

        String path = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if ("file".equals(scheme)) {
                path = uri.getPath();
            } else if ("content".equals(scheme)) {
                path = ImageIndex.queryPath(uri, context);
            } else {
                path = uri.getPath();
            }
        }
        return path;
    }

    public static boolean isAppRunningForeground(Context c) {
        // Only the process whose name equals the package name counts, so processes with another
        // name, such as one with a ":suffix", are not considered.
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = c.getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();

        // A null process list is treated as not in the foreground.
        if (appProcesses == null)
            return false;

        Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // True only for IMPORTANCE_FOREGROUND; visible or service importance levels give
                // false.
                return true;
            }
        }

        return false;
    }
}
