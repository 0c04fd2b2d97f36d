/*
 * Stand-in for the TopOn (AnyThink) SDK's cache entry (an ad service that no registry serves):
 * one loaded adapter, valid until it expires.
 */
package com.anythink.core.common.entity;

import android.os.SystemClock;

import com.anythink.core.api.ATBaseAdAdapter;

public class CacheEntry {
    private final ATBaseAdAdapter adapter;
    private final long expireAt;

    public CacheEntry(ATBaseAdAdapter adapter, long validMillis) {
        this.adapter = adapter;
        this.expireAt = SystemClock.elapsedRealtime() + validMillis;
    }

    public ATBaseAdAdapter getAdapter() {
        return adapter;
    }

    public boolean isValid() {
        return SystemClock.elapsedRealtime() < expireAt;
    }

    public boolean isReady() {
        return adapter.isAdReady();
    }
}
