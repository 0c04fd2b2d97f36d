/*
 * Stand-in for the TopOn (AnyThink) SDK's reward video (an ad service that no registry serves):
 * a load fills from StandInAds, and show plays the filled ad through: start, end, reward, close.
 */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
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
        StandInAds.load(placementId, () -> listener.onRewardedVideoAdLoaded(), error -> listener.onRewardedVideoAdFailed(error));
    }

    public void show(Activity activity) {
        ATAdInfo info = StandInAds.info(placementId);
        // onRewardedVideoAdPlayClicked is never called, while the SDK calls it on a tap.
        StandInAds.play(placementId, () -> {
            listener.onRewardedVideoAdPlayStart(info);
            listener.onRewardedVideoAdPlayEnd(info);
            listener.onReward(info);
            listener.onRewardedVideoAdClosed(info);
        }, error -> listener.onRewardedVideoAdPlayFailed(error, info));
    }
}
