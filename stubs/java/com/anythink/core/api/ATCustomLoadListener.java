/*
 * Stand-in for the TopOn (AnyThink) SDK's adapter load listener (an ad service that no registry
 * serves): how an adapter answers its load.
 */
package com.anythink.core.api;

public interface ATCustomLoadListener {
    void onAdDataLoaded();

    void onAdCacheLoaded(BaseAd... baseAds);

    void onAdLoadError(String code, String message);
}
