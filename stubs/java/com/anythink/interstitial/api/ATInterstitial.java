/*
 * Stand-in for the TopOn (AnyThink) SDK's interstitial (an ad service that no registry serves): a
 * load fills from StandInAds, and show plays the filled ad through: show, video start, video end,
 * close.
 */
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.ErrorCode;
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
        AdError error = StandInAds.fill(placementId);
        StandInAds.post(() -> {
            if (listener == null) {
                return;
            }
            if (error == null) {
                listener.onInterstitialAdLoaded();
            } else {
                listener.onInterstitialAdLoadFail(error);
            }
        });
    }

    public void show(Activity activity) {
        boolean filled = StandInAds.take(placementId);
        ATAdInfo info = StandInAds.info(placementId);
        StandInAds.post(() -> {
            if (listener == null) {
                return;
            }
            if (!filled) {
                listener.onInterstitialAdVideoError(ErrorCode.getErrorCode(ErrorCode.noADError, "", "no ad ready"));
                return;
            }
            listener.onInterstitialAdShow(info);
            listener.onInterstitialAdVideoStart(info);
            listener.onInterstitialAdVideoEnd(info);
            listener.onInterstitialAdClose(info);
        });
    }
}
