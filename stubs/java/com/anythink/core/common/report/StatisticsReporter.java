/*
 * Stand-in for the TopOn (AnyThink) SDK's statistics reporter (an ad service that no registry
 * serves): there is no statistics server, so it logs what it is given under the tag
 * "StatisticsReporter".
 */
package com.anythink.core.common.report;

import com.anythink.core.api.AdError;
import com.anythink.core.common.entity.TrackingInfo;
import com.anythink.core.common.util.AdLog;
import com.anythink.core.config.Placement;

public class StatisticsReporter {
    private static final String TAG = "StatisticsReporter";

    public static void reportRequestResult(TrackingInfo trackingInfo, int result, AdError error, long costTime) {
        AdLog.i(TAG, "request result " + result + " cost=" + costTime + " error=" + describe(error) + ": " + trackingInfo);
    }

    public static void reportRequestError(TrackingInfo trackingInfo, int reason, AdError error) {
        AdLog.i(TAG, "request error " + reason + " error=" + describe(error) + ": " + trackingInfo);
    }

    public static void reportLoadFailed(TrackingInfo trackingInfo, AdError error) {
        AdLog.i(TAG, "load failed error=" + describe(error) + ": " + trackingInfo);
    }

    public static void reportLongTimeoutLoaded(TrackingInfo trackingInfo) {
        AdLog.i(TAG, "loaded after long timeout: " + trackingInfo);
    }

    public static void reportBidResult(String placementId, String unitId, Placement placement, String bidLog) {
        AdLog.i(TAG, "bid result placement=" + placementId + " unit=" + unitId + ": " + bidLog);
    }

    private static String describe(AdError error) {
        return error == null ? "none" : error.getCode() + " " + error.getDesc() + " " + error.getPlatformMSG();
    }
}
