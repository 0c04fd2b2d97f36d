/*
 * Stand-in for the TopOn (AnyThink) SDK's tracker of loads that met a show (an ad service that no
 * registry serves): it logs each one.
 */
package com.anythink.core.common.util;

import com.anythink.core.common.entity.AdSource;
import com.anythink.core.common.entity.TrackingInfo;

public class ShowConflictTracker {
    public static void record(String unitId, TrackingInfo trackingInfo, String reason, AdSource adSource, int showCount, int loadCount) {
        AdLog.i("ShowConflictTracker", unitId + " " + adSource.getAdSourceId() + ": " + reason);
    }
}
