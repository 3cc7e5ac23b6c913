// Stand-in for Firebase Crash Reporting, which isn't served: a reported error goes to Android's log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
