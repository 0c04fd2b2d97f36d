/*
 * Stand-in for the TopOn (AnyThink) SDK's loaded native ad (an ad service that no registry
 * serves): it renders through the renderer it is given with a close button that calls the
 * dislike listener, reports an impression when prepared, and a click on any of the click views.
 */
package com.anythink.nativead.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInAds;
import com.anythink.core.common.base.TaskScheduler;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;

import java.util.List;

public class NativeAd {
    private final Context context;
    private final CustomNativeAd content;
    private final ATAdInfo info;
    private ATNativeEventListener eventListener;
    private ATNativeDislikeListener dislikeListener;

    NativeAd(Context context, String placementId) {
        this.context = context;
        this.content = new CustomNativeAd(placementId);
        this.info = StandInAds.info(placementId);
    }

    public void setNativeEventListener(ATNativeEventListener listener) {
        eventListener = listener;
    }

    public void setDislikeCallbackListener(ATNativeDislikeListener listener) {
        dislikeListener = listener;
    }

    public void renderAdView(ATNativeAdView view, ATNativeAdRenderer<CustomNativeAd> renderer) {
        View adContent = renderer.createView(context, StandInAds.NETWORK_FIRM_ID);
        renderer.renderAdView(adContent, content);
        view.addView(adContent);
        TextView close = new TextView(context);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        close.setOnClickListener(v -> {
            if (dislikeListener != null) {
                dislikeListener.onAdCloseButtonClick(view, info);
            }
        });
        view.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /** Detaches the listeners; the ad answers nothing after this. */
    public void destroy() {
        eventListener = null;
        dislikeListener = null;
    }

    public void prepare(ATNativeAdView view, List<View> clickViews, FrameLayout.LayoutParams layoutParams) {
        for (View clickView : clickViews) {
            clickView.setOnClickListener(v -> {
                if (eventListener != null) {
                    eventListener.onAdClicked(view, info);
                }
            });
        }
        // The impression is posted right after prepare, whether or not the view is shown, while
        // the SDK waits until it is on screen.
        TaskScheduler.getInstance().post(() -> {
            if (eventListener != null) {
                eventListener.onAdImpressed(view, info);
            }
        });
    }
}
