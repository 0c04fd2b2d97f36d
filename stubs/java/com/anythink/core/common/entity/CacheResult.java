/*
 * Stand-in for the TopOn (AnyThink) SDK's cache look-up result (an ad service that no registry
 * serves).
 */
package com.anythink.core.common.entity;

public class CacheResult {
    private final CacheEntry cacheEntry;

    public CacheResult(CacheEntry cacheEntry) {
        this.cacheEntry = cacheEntry;
    }

    public CacheEntry getCacheEntry() {
        return cacheEntry;
    }
}
