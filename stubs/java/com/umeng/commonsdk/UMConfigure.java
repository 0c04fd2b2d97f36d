/*
 * Stand-in for Umeng's UMConfigure (an analytics service that no registry serves): it only
 * records that the SDK was set up with an app key, which MobclickAgent's stand-in checks.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static volatile boolean initialized = false;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        if (context == null || appKey == null || appKey.isEmpty()) {
            Log.e("UMConfigure", "init refused: no app key");
            return;
        }
        initialized = true;
        Log.i("UMConfigure", "init appKey=" + appKey + " channel=" + channel);
    }

    public static boolean isInit() {
        return initialized;
    }
}
