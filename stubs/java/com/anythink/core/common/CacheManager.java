/*
 * Stand-in for the TopOn (AnyThink) SDK's ad cache (an ad service that no registry serves): the
 * loaded ads of each unit, handed out best price first while they have not expired.
 */
package com.anythink.core.common;

import android.content.Context;

import com.anythink.core.api.ATBaseAdAdapter;
import com.anythink.core.api.BaseAd;
import com.anythink.core.common.entity.AdSource;
import com.anythink.core.common.entity.CacheEntry;
import com.anythink.core.common.entity.CacheResult;
import com.anythink.core.common.util.AdLog;
import com.anythink.core.common.util.AdSourceUtil;
import com.anythink.core.config.Placement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CacheManager {
    private static final CacheManager instance = new CacheManager();
    private final Map<String, List<CacheEntry>> entriesByUnit = new HashMap<>();

    public static CacheManager getInstance() {
        return instance;
    }

    public synchronized void addCache(String unitId, int level, ATBaseAdAdapter adapter, List<? extends BaseAd> ads, long validMillis) {
        List<CacheEntry> entries = entriesByUnit.computeIfAbsent(unitId, k -> new ArrayList<>());
        String adSourceId = adapter.getUnitGroupInfo().getAdSourceId();
        entries.removeIf(entry -> entry.getAdapter().getUnitGroupInfo().getAdSourceId().equals(adSourceId));
        entries.add(new CacheEntry(adapter, validMillis));
    }

    /** The unit's valid, ready entry of the highest price, or null. */
    public synchronized CacheEntry getCache(Context context, String unitId) {
        CacheEntry best = null;
        for (CacheEntry entry : validEntries(unitId)) {
            if (entry.isReady() && (best == null || price(entry) > price(best))) {
                best = entry;
            }
        }
        return best;
    }

    /** The unit's valid entry for this ad source, or null. */
    public synchronized CacheResult getAdSourceCache(String unitId, AdSource adSource) {
        for (CacheEntry entry : validEntries(unitId)) {
            if (entry.getAdapter().getUnitGroupInfo().getAdSourceId().equals(adSource.getAdSourceId())) {
                return new CacheResult(entry);
            }
        }
        return null;
    }

    /** Drops what has expired once a waterfall has loaded. */
    public synchronized void onWaterfallLoaded(List<AdSource> adSources, String unitId, Placement placement, String placementId, String adSceneId, String requestIds, int sourceType) {
        List<CacheEntry> entries = validEntries(unitId);
        AdLog.i("CacheManager", "waterfall loaded: unit=" + unitId + " placement=" + placementId + " requestIds=" + requestIds + " cached=" + entries.size());
    }

    private List<CacheEntry> validEntries(String unitId) {
        List<CacheEntry> entries = entriesByUnit.computeIfAbsent(unitId, k -> new ArrayList<>());
        for (Iterator<CacheEntry> it = entries.iterator(); it.hasNext(); ) {
            CacheEntry entry = it.next();
            if (!entry.isValid()) {
                entry.getAdapter().destory();
                it.remove();
            }
        }
        return entries;
    }

    private static double price(CacheEntry entry) {
        return AdSourceUtil.getPrice(entry.getAdapter().getUnitGroupInfo());
    }
}
