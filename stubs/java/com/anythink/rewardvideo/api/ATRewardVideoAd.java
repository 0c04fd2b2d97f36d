/*
 * Stand-in for the TopOn (AnyThink) SDK's reward video (an ad service that no registry serves):
 * a load fills from StandInAds, and show plays the filled ad through: start, end, reward, close.
 */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.ErrorCode;
import com.anythink.core.api.StandInAds;

public class ATRewardVideoAd {
    private final String placementId;
    private ATRewardVideoListener listener;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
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
                listener.onRewardedVideoAdLoaded();
            } else {
                listener.onRewardedVideoAdFailed(error);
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
                listener.onRewardedVideoAdPlayFailed(ErrorCode.getErrorCode(ErrorCode.noADError, "", "no ad ready"), info);
                return;
            }
            listener.onRewardedVideoAdPlayStart(info);
            listener.onRewardedVideoAdPlayEnd(info);
            listener.onReward(info);
            listener.onRewardedVideoAdClosed(info);
        });
    }
}
