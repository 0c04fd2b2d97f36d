/*
 * Stand-in for Umeng's MobclickAgent (an analytics service that no registry serves): it logs
 * what it is given under the tag "MobclickAgent" and drops it while UMConfigure is not set up.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId) {
        record("onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record("onEvent " + eventId + " " + label);
    }

    public static void onProfileSignIn(String userId) {
        record("onProfileSignIn " + userId);
    }

    public static void onResume(Context context) {
        record("onResume");
    }

    public static void onPause(Context context) {
        record("onPause");
    }

    /**
     * This only logs, while the real agent reports the event to Umeng.
     */
    private static void record(String what) {
        if (UMConfigure.isInit()) {
            Log.i(TAG, what);
        } else {
            Log.w(TAG, "dropped before init: " + what);
        }
    }
}
