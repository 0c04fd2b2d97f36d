/*
 * Stand-in for the TopOn (AnyThink) SDK's native ad content (an ad service that no registry
 * serves): a plain, non-express ad with text and image addresses and no network views.
 */
package com.anythink.nativead.unitgroup.api;

import android.view.View;

public class CustomNativeAd {
    private final String placementId;

    public CustomNativeAd(String placementId) {
        this.placementId = placementId;
    }

    public View getAdMediaView(Object... args) {
        return null;
    }

    public boolean isNativeExpress() {
        return false;
    }

    public View getAdIconView() {
        return null;
    }

    public String getTitle() {
        return "广告 " + placementId;
    }

    public String getDescriptionText() {
        return "占位广告：" + placementId;
    }

    public String getCallToActionText() {
        return "查看";
    }

    public String getAdFrom() {
        return "";
    }

    public String getIconImageUrl() {
        return "standin://" + placementId + "/icon";
    }

    public String getMainImageUrl() {
        return "standin://" + placementId + "/main";
    }

    public String getAdChoiceIconUrl() {
        return "";
    }
}
