/*
 * Stand-in for the TopOn (AnyThink) SDK's native dislike listener (an ad service that no registry
 * serves).
 */
package com.anythink.nativead.api;

import com.anythink.core.api.ATAdInfo;

public interface ATNativeDislikeListener {
    void onAdCloseButtonClick(ATNativeAdView view, ATAdInfo atAdInfo);
}
