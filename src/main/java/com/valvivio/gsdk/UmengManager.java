package com.valvivio.gsdk;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

/**
 * Sets up Umeng with the app id and channel given to LWSDK; until then ChannelReporter's events
 * are dropped.
 */
public class UmengManager {
    public static void init(Context context) {
        // The app id and channel are read at call time, so they must be set on LWSDK before this
        // runs.
        UMConfigure.init(context, LWSDK.getumengAppID(), LWSDK.getumengChannel(), UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}
