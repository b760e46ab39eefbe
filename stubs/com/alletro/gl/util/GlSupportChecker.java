/*
 * Stand-in for the app's GL support check (the app's GL renderer is not in the project; see
 * README). hasGlEs2Support reads the GL ES version the device declares; isGlEs2Compatible
 * recognises emulators, which draw ES 2 but may declare no version.
 */
package com.alletro.gl.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

public final class GlSupportChecker {

    private GlSupportChecker() {
    }

    public static boolean hasGlEs2Support(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am != null ? am.getDeviceConfigurationInfo() : null;
        return info != null && info.reqGlEsVersion >= 0x20000;
    }

    public static boolean isGlEs2Compatible(Context context) {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for");
    }
}
