/*
 * Stand-in for the TopOn (AnyThink) SDK's China permission helper (an ad service that no registry
 * serves): a host's permission prompt is not shown, so it only logs the request.
 */
package com.anythink.china.api;

import android.content.Context;
import android.util.Log;

public class ATChinaSDKHandler {
    public void requestPermissionIfNecessary(Context context) {
        Log.i("ATChinaSDKHandler", "permission request for " + context.getPackageName());
    }
}
