/*
 * Stand-in for the TopOn (AnyThink) SDK's interstitial (an ad service that no registry serves): a
 * load fills from StandInAds, and show plays the filled ad through: show, video start, video end,
 * close.
 */
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInAds;

public class ATInterstitial {
    private final String placementId;
    private ATInterstitialListener listener;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isAdReady() {
        return StandInAds.isReady(placementId);
    }

    public void load() {
        StandInAds.load(placementId, () -> listener.onInterstitialAdLoaded(), error -> listener.onInterstitialAdLoadFail(error));
    }

    public void show(Activity activity) {
        ATAdInfo info = StandInAds.info(placementId);
        // No click is ever reported, while the SDK reports taps on the ad.
        StandInAds.play(placementId, () -> {
            listener.onInterstitialAdShow(info);
            listener.onInterstitialAdVideoStart(info);
            listener.onInterstitialAdVideoEnd(info);
            listener.onInterstitialAdClose(info);
        }, error -> listener.onInterstitialAdVideoError(error));
    }
}
