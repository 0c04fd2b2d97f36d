/*
 * Stand-in for the TopOn (AnyThink) SDK's cache entry (an ad service that no registry serves):
 * one loaded adapter with its ads, valid until it expires.
 */
package com.anythink.core.common.entity;

import android.os.SystemClock;

import com.anythink.core.api.ATBaseAdAdapter;
import com.anythink.core.api.BaseAd;

import java.util.List;

public class CacheEntry {
    private final ATBaseAdAdapter adapter;
    private final List<? extends BaseAd> ads;
    private final int level;
    private final long expireAt;

    public CacheEntry(ATBaseAdAdapter adapter, List<? extends BaseAd> ads, int level, long validMillis) {
        this.adapter = adapter;
        this.ads = ads;
        this.level = level;
        this.expireAt = SystemClock.elapsedRealtime() + validMillis;
    }

    public ATBaseAdAdapter getAdapter() {
        return adapter;
    }

    public List<? extends BaseAd> getAds() {
        return ads;
    }

    public int getLevel() {
        return level;
    }

    public boolean isValid() {
        return SystemClock.elapsedRealtime() < expireAt;
    }

    public boolean isReady() {
        return adapter.isAdReady();
    }
}
