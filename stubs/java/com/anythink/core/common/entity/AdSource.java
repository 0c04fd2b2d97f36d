/*
 * Stand-in for the TopOn (AnyThink) SDK's ad source (an ad service that no registry serves): one
 * network unit of a placement's waterfall, read from its settings, e.g.
 * {"unit_id": "u1", "nw_firm_id": 15, "adapter_class": "…", "ecpm": 2.5, "short_timeout": 3000}.
 * Once bidding hands a source its BidResult, the bid's price is the source's eCPM.
 */
package com.anythink.core.common.entity;

import org.json.JSONObject;

public class AdSource {
    private final String adSourceId;
    private final int networkFirmId;
    private final String adapterClassName;
    private final String content;
    private final double ecpm;
    private final long shortTimeout;
    private final long longTimeout;
    private final int sourceType;
    private final boolean headerBidding;
    private final int bidSource;
    private final long cacheTime;
    private int loadType;
    private BidResult bidResult;
    private long bidTime;

    public AdSource(JSONObject settings) {
        adSourceId = settings.optString("unit_id");
        networkFirmId = settings.optInt("nw_firm_id");
        adapterClassName = settings.optString("adapter_class");
        content = settings.optString("content");
        ecpm = settings.optDouble("ecpm", 0);
        shortTimeout = settings.optLong("short_timeout", -1);
        longTimeout = settings.optLong("long_timeout", -1);
        sourceType = settings.optInt("source_type", 0);
        headerBidding = settings.optBoolean("header_bidding", false);
        bidSource = settings.optInt("bid_source", 0);
        cacheTime = settings.optLong("cache_time", 30 * 60 * 1000L);
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public int getNetworkFirmId() {
        return networkFirmId;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public String getContent() {
        return content;
    }

    public double getEcpm() {
        return bidResult != null ? bidResult.price : ecpm;
    }

    /** Milliseconds after which the waterfall moves on without this source; -1 for none. */
    public long getShortTimeout() {
        return shortTimeout;
    }

    public long getLongTimeout() {
        return longTimeout;
    }

    /** 8 marks a fallback source. */
    public int getSourceType() {
        return sourceType;
    }

    public boolean isHeaderBidding() {
        return headerBidding;
    }

    public int getBidSource() {
        return bidSource;
    }

    /** How long, in milliseconds, a loaded ad of this source stays in the cache. */
    public long getCacheTime() {
        return cacheTime;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    public BidResult getBidResult() {
        return bidResult;
    }

    public boolean hasBidPrice() {
        return bidResult != null;
    }

    public long getBidTime() {
        return bidTime;
    }

    /** What bidding hands the source: its price, and when it was bid. */
    public void setBidResult(BidResult bidResult) {
        this.bidResult = bidResult;
        this.bidTime = System.currentTimeMillis();
    }
}
