/*
 * Stand-in for the TopOn (AnyThink) SDK's record of an ad on screen (an ad service that no
 * registry serves).
 */
package com.anythink.core.common.entity;

public class ShowingInfo {
    private final String showingId;
    private final AdSource adSource;

    public ShowingInfo(String showingId, AdSource adSource) {
        this.showingId = showingId;
        this.adSource = adSource;
    }

    public String getShowingId() {
        return showingId;
    }

    public boolean isShowing(AdSource source) {
        return adSource.getAdSourceId().equals(source.getAdSourceId());
    }
}
