/*
 * Keeps each ad loc's settings from the login conf and answers two kinds of question about them:
 * the config object of one platform under a loc, or a weighted random pick of a platform for a
 * loc. initConf builds a new map and then stores it in the volatile field with one write. Readers
 * that load the field afterwards see the whole new map. The four config getters and
 * randomLocPlatform all reach the platforms object of a loc through getPlatforms.
 */
package com.valvivio.gsdk;

import android.util.Log;

import com.valvivio.gsdk.ad.AdManager;
import com.valvivio.gsdk.utils.WeightSelectInfo;
import com.valvivio.gsdk.utils.WeightSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the ad locs of the conf that login brings:
 * {"locs": {loc: {"ad_types": ..., "platforms": {platform: {"ad_id": ..., "weight": ...}}}}}.
 */
public class ClassifyConfManager {
    /**
     * Built eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ClassifyConfManager instance = new ClassifyConfManager();

    /**
     * Volatile so the map published by initConf is seen by other threads; it is swapped whole and
     * not edited in place.
     */
    private volatile Map<String, JSONObject> locConfig = new HashMap<>();

    public static ClassifyConfManager getInstance() {
        return instance;
    }

    /**
     * Replaces the locs with those of conf; a conf that cannot be read leaves none.
     */
    public void initConf(String conf) {
        // Filled locally and assigned only at the end; when the conf string itself fails to parse,
        // the result is an empty map rather than the previous locs.
        Map<String, JSONObject> locs = new HashMap<>();
        try {
            JSONObject locsJson = new JSONObject(conf).optJSONObject("locs");
            if (locsJson != null) {
                for (Iterator<String> it = locsJson.keys(); it.hasNext(); ) {
                    String loc = it.next();
                    JSONObject locInfo = locsJson.optJSONObject(loc);
                    // A loc whose value is not an object is dropped; with {"locs": {"a": 5, "b":
                    // {}}} only b is kept.
                    if (locInfo != null) {
                        locs.put(loc, locInfo);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("LWSDK", "conf 解析失败: " + e.getMessage());
        }
        locConfig = locs;
    }

    public Map<String, JSONObject> getTotalLocConfig() {
        return locConfig;
    }

    /**
     * All four config getters share getPlatformConfig and return the platform's object, or null
     * when the loc, its "platforms" or that platform is absent.
     */
    public JSONObject getADConfig(String loc, String platform) {
        return getPlatformConfig(loc, platform);
    }

    public JSONObject getBannerConfig(String loc, String platform) {
        return getPlatformConfig(loc, platform);
    }

    public JSONObject getFeedConfig(String loc, String platform) {
        return getPlatformConfig(loc, platform);
    }

    public JSONObject getInterstitialAdConfig(String loc, String platform) {
        return getPlatformConfig(loc, platform);
    }

    /**
     * Draws one of the loc's platforms that AdManager has registered, by weight; null when there
     * is none.
     */
    public String randomLocPlatform(String loc) {
        JSONObject platforms = getPlatforms(loc);
        if (platforms == null) {
            return null;
        }
        // Platforms the conf lists but AdManager does not support are never candidates, whatever
        // their weight.
        List<String> supported = Arrays.asList(AdManager.getSupportAdPlatforms());
        ArrayList<WeightSelectInfo<String>> selectList = new ArrayList<>();
        for (Iterator<String> it = platforms.keys(); it.hasNext(); ) {
            String platform = it.next();
            JSONObject platformInfo = platforms.optJSONObject(platform);
            if (platformInfo != null && supported.contains(platform)) {
                WeightSelectInfo<String> info = new WeightSelectInfo<>();
                // A missing or non-numeric weight reads as 0 here; e.g. {"p1": {"weight": 3},
                // "p2": {}} gives candidates p1 with 3 and p2 with 0.
                info.weight = platformInfo.optInt("weight");
                info.target = platform;
                selectList.add(info);
            }
        }
        return new WeightSelector<String>().weightSelect(selectList);
    }

    private JSONObject getPlatforms(String loc) {
        JSONObject locInfo = locConfig.get(loc);
        // A loc without a "platforms" object is treated the same as an unknown loc.
        return locInfo == null ? null : locInfo.optJSONObject("platforms");
    }

    private JSONObject getPlatformConfig(String loc, String platform) {
        JSONObject platforms = getPlatforms(loc);
        // A null platform name short-circuits to null before any lookup.
        if (platforms == null || platform == null) {
            return null;
        }
        return platforms.optJSONObject(platform);
    }
}
