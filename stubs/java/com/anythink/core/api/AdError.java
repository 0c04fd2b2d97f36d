/*
 * Stand-in for the TopOn (AnyThink) SDK's ad error (an ad service that no registry serves): a
 * code with its description, the network's own code and message, and the messages of each ad
 * source that failed on the way.
 */
package com.anythink.core.api;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdError {
    private final String code;
    private final String desc;
    private final String platformCode;
    private final String platformMSG;
    private final Map<String, String> networkErrors = Collections.synchronizedMap(new LinkedHashMap<>());

    public AdError(String code, String desc, String platformCode, String platformMSG) {
        this.code = code;
        this.desc = desc;
        this.platformCode = platformCode;
        this.platformMSG = platformMSG;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getPlatformCode() {
        return platformCode;
    }

    public String getPlatformMSG() {
        return platformMSG;
    }

    /** Keeps, per ad source, the network's answer that made it fail. */
    public void putNetworkErrorMsg(String adSourceId, int networkFirmId, String networkName, AdError error) {
        networkErrors.put(adSourceId, "nw_firm_id:" + networkFirmId + ",nw_name:" + networkName
                + ",code:" + error.getCode() + ",desc:" + error.getDesc()
                + ",platform_code:" + error.getPlatformCode() + ",platform_msg:" + error.getPlatformMSG());
    }

    /** The network answers kept so far, by ad source id. */
    public Map<String, String> getNetworkErrors() {
        synchronized (networkErrors) {
            return new LinkedHashMap<>(networkErrors);
        }
    }

    /** Logs the whole error and gives it as text. */
    public String printStackTrace() {
        String text = "code:[" + code + "] desc:[" + desc + "] platformCode:[" + platformCode
                + "] platformMSG:[" + platformMSG + "] networks:" + getNetworkErrors();
        Log.e("AdError", text);
        return text;
    }
}
