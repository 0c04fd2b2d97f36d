/*
 * Stand-in for the TopOn (AnyThink) SDK's per-unit load handler (an ad service that no registry
 * serves): it keeps the unit's loaded setting and the latest price, and logs, under the tag
 * "PlacementLoadHandler", when a placement's request has finished.
 */
package com.anythink.core.common;

import com.anythink.core.api.ATBaseAdAdapter;
import com.anythink.core.common.util.AdLog;

import org.json.JSONObject;

public class PlacementLoadHandler {
    private static final String TAG = "PlacementLoadHandler";
    private final String unitId;
    private JSONObject loadedSetting;
    private double latestPrice;

    public PlacementLoadHandler(String unitId) {
        this.unitId = unitId;
    }

    public synchronized void updateSetting(JSONObject setting) {
        loadedSetting = setting;
    }

    public synchronized void notifyPrice(String placementId, ATBaseAdAdapter adapter, double price) {
        latestPrice = price;
        AdLog.i(TAG, "price " + price + " from " + adapter.getNetworkName() + " for " + placementId);
    }

    public void onRequestFinished(String placementId) {
        AdLog.i(TAG, "request finished: unit=" + unitId + " placement=" + placementId);
    }
}
