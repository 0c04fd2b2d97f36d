/*
 * Stand-in for the TopOn (AnyThink) SDK's logger (an ad service that no registry serves).
 */
package com.anythink.core.common.util;

import android.util.Log;

public class AdLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
