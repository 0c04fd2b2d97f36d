/*
 * Stand-in for the TopOn (AnyThink) SDK's entry point; TopOn is an ad service that no registry
 * serves. Loads fill only after init, from the ads that StandInAds keeps per placement id.
 */
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

import com.anythink.core.common.base.TaskScheduler;

public class ATSDK {
    private static final String TAG = "ATSDK";
    private static volatile boolean initialized = false;

    public static void init(Context context, String appId, String appKey) {
        if (context != null) {
            TaskScheduler.getInstance().setContext(context);
        }
        initialized = context != null && appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty();
        Log.i(TAG, "init appId=" + appId + (initialized ? "" : " refused"));
    }

    public static boolean isInited() {
        return initialized;
    }

    public static void setNetworkLogDebug(boolean debug) {
        Log.i(TAG, "network log debug " + debug);
    }

    public static void integrationChecking(Context context) {
        Log.i(TAG, "integration checking: stand-in, no networks");
    }

    /**
     * A fixed text in this stub; the real SDK gives its version name.
     */
    public static String getSDKVersionName() {
        return "stand-in";
    }

    public static void setChannel(String channel) {
        Log.i(TAG, "channel " + channel);
    }
}
