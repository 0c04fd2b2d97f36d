/*
 * Stand-in for the TopOn (AnyThink) SDK's tracking helpers (an ad service that no registry
 * serves): the tracking record of a waterfall, and of each request in it.
 */
package com.anythink.core.common.util;

import com.anythink.core.api.ATBaseAdAdapter;
import com.anythink.core.common.entity.AdSource;
import com.anythink.core.common.entity.TrackingInfo;
import com.anythink.core.config.Placement;

public class TrackingUtil {

    /** requestIds lists the network firm ids requested, comma-joined. */
    public static TrackingInfo createTrackingInfo(String placementId, String unitId, String adSceneId, Placement placement, String requestIds, int cycleType, int sourceType, int sceneType) {
        return new TrackingInfo(placementId, unitId, adSceneId, requestIds, cycleType, sourceType, sceneType);
    }

    /**
     * Names the source in trackingInfo, for a request that failed before any adapter loaded
     * (failed is true then), so no network name is known.
     */
    public static void fillAdSourceInfo(TrackingInfo trackingInfo, AdSource adSource, int requestIndex, boolean failed) {
        trackingInfo.setAdSource(adSource.getAdSourceId(), adSource.getNetworkFirmId(), "", requestIndex, isLast(trackingInfo, requestIndex));
    }

    /** The adapter's own copy of trackingInfo, naming the source; the adapter keeps it. */
    public static TrackingInfo createAdapterTrackingInfo(ATBaseAdAdapter adapter, TrackingInfo trackingInfo, AdSource adSource, int requestIndex) {
        TrackingInfo adapterInfo = trackingInfo.copy();
        adapterInfo.setAdSource(adSource.getAdSourceId(), adSource.getNetworkFirmId(), adapter.getNetworkName(),
                requestIndex, isLast(trackingInfo, requestIndex));
        adapter.setTrackingInfo(adapterInfo);
        return adapterInfo;
    }

    /** A normal request is the last when its index reaches the number of ids requested. */
    private static boolean isLast(TrackingInfo trackingInfo, int requestIndex) {
        String ids = trackingInfo.getRequestIds();
        return trackingInfo.getSourceType() == 0 && !ids.isEmpty() && requestIndex >= ids.split(",").length;
    }
}
