/*
 * Stand-in for the TopOn (AnyThink) SDK's placement settings (an ad service that no registry
 * serves), read from the placement's settings object; times are in milliseconds, and a missing
 * key takes the default below.
 */
package com.anythink.core.config;

import com.anythink.core.common.entity.AdSource;
import com.anythink.core.common.entity.DefaultSourceConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Placement {
    private final JSONObject settings;

    public Placement(JSONObject settings) {
        this.settings = settings;
    }

    /** The ad format: 0 native, 1 reward video, 2 banner, 3 interstitial, 4 splash. */
    public int getFormat() {
        return settings.optInt("format", 1);
    }

    public int getCycleType() {
        return settings.optInt("cycle_type", 0);
    }

    /** How long the whole waterfall may run before it ends with what it has. */
    public long getLoadTimeout() {
        return settings.optLong("load_timeout", 30000);
    }

    /** After this, a cached ad is reported as the load's result; 0 for never. */
    public long getFillTimeout() {
        return settings.optLong("fill_timeout", 0);
    }

    /** 1: getRequestNum sources at a time; 2: each batch of same-price sources together. */
    public int getRequestNumType() {
        return settings.optInt("request_num_type", 1);
    }

    public int getRequestNum() {
        return settings.optInt("request_num", 1);
    }

    public int getSamePriceRequestNum() {
        return settings.optInt("same_price_request_num", 1);
    }

    /** How many loaded ads the waterfall keeps loading for after the first. */
    public int getValidCacheNum() {
        return settings.optInt("valid_cache_num", 1);
    }

    public long getHbBidWaitTime() {
        return settings.optLong("hb_bid_wait", 0);
    }

    public long getHbRequestWaitTime() {
        return settings.optLong("hb_request_wait", 0);
    }

    public long getDefaultAdSourceDelay() {
        return settings.optLong("default_ad_source_delay", 5000);
    }

    public int getPriceNotifySwitch() {
        return settings.optInt("price_notify", 0);
    }

    /** {"default_source": {"nw_firm_id": …, "delay": …}}, or null without it. */
    public DefaultSourceConfig getDefaultSourceConfig() {
        JSONObject source = settings.optJSONObject("default_source");
        if (source == null) {
            return null;
        }
        return new DefaultSourceConfig(source.optInt("nw_firm_id"), source.optLong("delay"));
    }

    public JSONObject getLoadedSetting() {
        return settings.optJSONObject("loaded_setting");
    }

    /** The placement's "server_extras" with the request's ids; a new map each call. */
    public Map<String, Object> getServerExtras(String unitId, String placementId, AdSource adSource) {
        Map<String, Object> extras = new HashMap<>();
        JSONObject serverExtras = settings.optJSONObject("server_extras");
        if (serverExtras != null) {
            for (Iterator<String> it = serverExtras.keys(); it.hasNext(); ) {
                String key = it.next();
                extras.put(key, serverExtras.opt(key));
            }
        }
        extras.put("unit_id", unitId);
        extras.put("placement_id", placementId);
        extras.put("ad_source_id", adSource.getAdSourceId());
        extras.put("content", adSource.getContent());
        return extras;
    }
}
