package com.elrovex.simpleuninstaller;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The host's part under Robolectric: installed apps, the store's billing service, the launcher. */
class Device {
    static final long DAY = 24L * 60 * 60 * 1000;
    private static final List<Runnable> background = new ArrayList<Runnable>();

    /** Installs an app whose APK at publicSourceDir is sizeBytes long, first installed daysAgo. */
    static void install(String label, String packageName, long sizeBytes, int daysAgo, boolean system) throws Exception {
        File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(sizeBytes);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = System.currentTimeMillis() - daysAgo * DAY;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Registers a service as the store's billing service, as Google Play would bind it. */
    static void registerBillingService(IBinder service) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), service);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity as the launcher does and lets its list load. */
    static ActivityController<MainActivity> launch() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                background.add(command);
            }
        });
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends MainActivity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity((Class<MainActivity>) main, intent).setup();
        idle();
        finishLoading();
        return controller;
    }

    /** Runs the background work that was started, such as a list load, then the main thread's. */
    static void finishLoading() {
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.userAppsListView);
    }
}
