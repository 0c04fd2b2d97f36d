/*
 * Stand-in for the TopOn (AnyThink) SDK's ad source helpers (an ad service that no registry
 * serves): a source's price, price-ordered inserts, and the request info given to network 6.
 */
package com.anythink.core.common.util;

import android.content.Context;

import com.anythink.core.common.entity.AdSource;
import com.anythink.core.common.entity.TrackingInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdSourceUtil {

    /** A source's price: its eCPM, which is its bid price once bidding has handed it one. */
    public static double getPrice(AdSource adSource) {
        return adSource.getEcpm();
    }

    /** The price a win notice names: the winner's bid when it bid, else the given price. */
    public static double getBidPrice(AdSource winner, double price) {
        return winner.isHeaderBidding() && winner.getBidResult() != null ? winner.getBidResult().price : price;
    }

    /**
     * Inserts adSource by price, highest first unless ascending; it goes before the entries of
     * the same price.
     */
    public static void insertSorted(List<AdSource> adSources, AdSource adSource, boolean ascending) {
        double price = getPrice(adSource);
        for (int i = 0; i < adSources.size(); i++) {
            double other = getPrice(adSources.get(i));
            if (ascending ? price <= other : price >= other) {
                adSources.add(i, adSource);
                return;
            }
        }
        adSources.add(adSource);
    }

    public static JSONObject buildTpInfo(Context context, String placementId, String unitId, int format, int requestIndex) {
        JSONObject tpInfo = new JSONObject();
        try {
            tpInfo.put("package", context == null ? "" : context.getPackageName());
            tpInfo.put("placement_id", placementId);
            tpInfo.put("unit_id", unitId);
            tpInfo.put("format", format);
            tpInfo.put("request_index", requestIndex);
        } catch (JSONException e) {
            AdLog.i("AdSourceUtil", "tp_info: " + e.getMessage());
        }
        return tpInfo;
    }

    public static void logStatus(TrackingInfo trackingInfo, String step, String status, String detail) {
        AdLog.i("AdStatus", step + " " + status + " " + trackingInfo.getAdSourceId() + " " + detail);
    }
}
