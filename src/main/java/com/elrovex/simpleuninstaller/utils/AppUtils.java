package com.elrovex.simpleuninstaller.utils;

import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class AppUtils {

    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    /**
     * Formats a size for people with one decimal: units of 1000 (kB, MB…) when si is true, of
     * 1024 (KiB, MiB…) otherwise. Below one unit it is plain bytes, such as "500 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static void SelectContent(FirebaseAnalytics analytics, String type, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void AppOpenEvent(FirebaseAnalytics analytics) {
        analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, new Bundle());
    }

    /** True when the build is signed with test keys or an su binary stands in a usual place. */
    public static boolean isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /** Uninstalls the package through root and waits for it to end. */
    public static void RootDelete(String packageName) {
        try {
            Runtime.getRuntime().exec(new String[]{"su", "-c", "pm uninstall " + packageName}).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
