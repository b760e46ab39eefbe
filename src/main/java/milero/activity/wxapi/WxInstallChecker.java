/*
 * Reports whether the package "com.tencent.mm" is installed by asking PackageManager for its info.
 * A null result or a thrown NameNotFoundException both give false.
 */
package milero.activity.wxapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class WxInstallChecker {
    public static boolean isInstalled(Context context){
        boolean result = true;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            if(pi == null){
                result = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
            // The stack trace is printed even in the ordinary not-installed case.
            e.printStackTrace();
        }
        return result;
    }
}
