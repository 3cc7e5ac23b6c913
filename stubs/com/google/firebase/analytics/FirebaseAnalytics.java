// Stand-in for Firebase Analytics, which reports to Google's servers: each event and its values
// go to Android's log under the tag FirebaseAnalytics instead.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String APP_OPEN = "app_open";
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
    }

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder values = new StringBuilder();
        for (String key : params.keySet()) values.append(' ').append(key).append('=').append(params.get(key));
        Log.i("FirebaseAnalytics", name + values);
    }
}
