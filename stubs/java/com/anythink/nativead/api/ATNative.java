/*
 * Stand-in for the TopOn (AnyThink) SDK's native loader (an ad service that no registry serves):
 * a request fills from StandInAds, and getNativeAd hands out a filled ad once.
 */
package com.anythink.nativead.api;

import android.content.Context;

import com.anythink.core.api.StandInAds;

import java.util.Map;

public class ATNative {
    private final Context context;
    private final String placementId;
    private final ATNativeNetworkListener listener;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    /** The stand-in's placeholders take no size or other extras. */
    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    public void makeAdRequest() {
        StandInAds.load(placementId, listener::onNativeAdLoaded, listener::onNativeAdLoadFail);
    }

    public NativeAd getNativeAd() {
        return StandInAds.take(placementId) ? new NativeAd(context, placementId) : null;
    }
}
