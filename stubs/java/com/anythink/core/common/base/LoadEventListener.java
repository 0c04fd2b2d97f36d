/*
 * Stand-in for the TopOn (AnyThink) SDK's ad source event listener (an ad service that no
 * registry serves).
 */
package com.anythink.core.common.base;

import com.anythink.core.api.AdError;
import com.anythink.core.common.entity.TrackingInfo;

public interface LoadEventListener {
    void onAdSourceStart(TrackingInfo trackingInfo);

    void onAdSourceEnd(TrackingInfo trackingInfo);

    void onAdSourceFail(TrackingInfo trackingInfo, AdError adError);
}
