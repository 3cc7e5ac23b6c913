// Small replacement for the rate-me dialog library, which no registry here serves: counts launches
// and keeps the first launch's date, to say when the rate dialog is due.
package com.androidsx.rateme;

import android.content.Context;
import android.content.SharedPreferences;

public class RateMeDialogTimer {
    private static final String PREFS_NAME = "rate_me_timer";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static void onStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_FIRST_LAUNCH)) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply();
    }

    public static boolean shouldShowRateDialog(Context context, int installDays, int launchTimes) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long days = (now - prefs.getLong(KEY_FIRST_LAUNCH, now)) / DAY_MILLIS;
        return days >= installDays && prefs.getInt(KEY_LAUNCH_TIMES, 0) >= launchTimes;
    }
}
