/*
 * Stand-in for the TopOn (AnyThink) SDK's show bookkeeping (an ad service that no registry
 * serves): which ad source of a unit is on screen, and the load handler of each unit.
 */
package com.anythink.core.common;

import com.anythink.core.common.entity.AdSource;
import com.anythink.core.common.entity.ShowingInfo;
import com.anythink.core.common.util.AdLog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ShowManager {
    private static final ShowManager instance = new ShowManager();
    private final Map<String, ShowingInfo> showing = new HashMap<>();
    private final Map<String, PlacementLoadHandler> loadHandlers = new HashMap<>();

    public static ShowManager getInstance() {
        return instance;
    }

    /** A format's show of adSource begins. */
    public synchronized void startShowing(String unitId, AdSource adSource) {
        showing.put(unitId, new ShowingInfo(UUID.randomUUID().toString(), adSource));
    }

    public synchronized void endShowing(String unitId) {
        showing.remove(unitId);
    }

    public synchronized ShowingInfo getShowingInfo(String unitId) {
        return showing.get(unitId);
    }

    public void recordLoadOnShowing(String unitId, String showingId, String placementId) {
        AdLog.i("ShowManager", "load on showing: unit=" + unitId + " showing=" + showingId + " placement=" + placementId);
    }

    public synchronized PlacementLoadHandler getLoadHandler(String unitId) {
        return loadHandlers.computeIfAbsent(unitId, PlacementLoadHandler::new);
    }
}
