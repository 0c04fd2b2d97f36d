/*
 * Stand-in for the TopOn (AnyThink) SDK's banner view (an ad service that no registry serves): a
 * plain placeholder that reports show once it is loaded and on screen, and a click on it.
 */
package com.anythink.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.core.api.StandInAds;

public class ATBannerView extends FrameLayout {
    private String placementId;
    private ATBannerListener listener;
    private boolean loaded = false;
    private boolean shown = false;

    public ATBannerView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (loaded && listener != null) {
                listener.onBannerClicked(StandInAds.info(placementId));
            }
        });
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        StandInAds.load(placementId, () -> {
            StandInAds.take(placementId);
            removeAllViews();
            // Unlike the TopOn SDK, which renders the ad network's banner creative, this stub
            // fills the view with a fixed placeholder label.
            TextView placeholder = new TextView(getContext());
            placeholder.setText("广告");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.WHITE);
            placeholder.setBackgroundColor(Color.rgb(0x1E, 0x6F, 0xD9));
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            loaded = true;
            shown = false;
            if (listener != null) {
                listener.onBannerLoaded();
            }
            reportShowIfOnScreen();
        }, error -> {
            if (listener != null) {
                listener.onBannerFailed(error);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportShowIfOnScreen();
    }

    private void reportShowIfOnScreen() {
        if (loaded && !shown && isAttachedToWindow() && listener != null) {
            shown = true;
            listener.onBannerShow(StandInAds.info(placementId));
        }
    }

    public void destroy() {
        loaded = false;
        listener = null;
        removeAllViews();
    }
}
