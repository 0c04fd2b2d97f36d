/*
 * Stand-in for the TopOn (AnyThink) SDK's per-unit load handler (an ad service that no registry
 * serves): it logs, under the tag "PlacementLoadHandler", the settings and prices it is given
 * and when a placement's request has finished.
 */
package com.anythink.core.common;

import com.anythink.core.api.ATBaseAdAdapter;
import com.anythink.core.common.util.AdLog;

import org.json.JSONObject;

public class PlacementLoadHandler {
    private static final String TAG = "PlacementLoadHandler";
    private final String unitId;

    public PlacementLoadHandler(String unitId) {
        this.unitId = unitId;
    }

    public void updateSetting(JSONObject setting) {
        AdLog.i(TAG, "loaded setting for " + unitId + ": " + setting);
    }

    public void notifyPrice(String placementId, ATBaseAdAdapter adapter, double price) {
        AdLog.i(TAG, "price " + price + " from " + adapter.getNetworkName() + " for " + placementId);
    }

    public void onRequestFinished(String placementId) {
        AdLog.i(TAG, "request finished: unit=" + unitId + " placement=" + placementId);
    }
}
