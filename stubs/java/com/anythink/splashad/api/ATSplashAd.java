/*
 * Stand-in for the TopOn (AnyThink) SDK's splash ad (an ad service that no registry serves): show
 * puts a plain placeholder into the container, reports show, and dismisses it after a short
 * countdown.
 */
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ErrorCode;
import com.anythink.core.api.StandInAds;
import com.anythink.core.common.base.TaskScheduler;

import java.util.Map;

public class ATSplashAd {
    /** How long the placeholder stays before it is dismissed. */
    public static final long COUNTDOWN_MS = 3000;

    private final String placementId;
    private final ATSplashAdListener listener;

    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public static void checkSplashDefaultConfigList(Context context, String placementId, Map<String, Object> defaultConfig) {
        // Only logs and registers no default source, unlike the SDK, which keeps the given config
        // as a fallback.
        Log.i("ATSplashAd", "no default splash config for " + placementId);
    }

    /** The stand-in's placeholders take no size or other extras. */
    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    public boolean isAdReady() {
        return StandInAds.isReady(placementId);
    }

    public void loadAd() {
        // No timeout is ever reported: isTimeout is always false and onAdLoadTimeout is never
        // called.
        StandInAds.load(placementId, () -> listener.onAdLoaded(false), listener::onNoAdError);
    }

    public void show(Activity activity, ViewGroup container) {
        if (!StandInAds.take(placementId)) {
            TaskScheduler.getInstance().post(() -> listener.onNoAdError(ErrorCode.getErrorCode(ErrorCode.noADError, "", "no ad ready")));
            return;
        }
        ATAdInfo info = StandInAds.info(placementId);
        TextView placeholder = new TextView(activity);
        placeholder.setText("开屏广告");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        placeholder.setOnClickListener(v -> listener.onAdClick(info));
        container.addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TaskScheduler.getInstance().post(() -> listener.onAdShow(info));
        TaskScheduler.getInstance().postDelayed(() -> {
            container.removeView(placeholder);
            listener.onAdDismiss(info, new ATSplashAdExtraInfo());
        }, COUNTDOWN_MS);
    }
}
