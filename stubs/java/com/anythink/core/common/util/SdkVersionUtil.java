/*
 * Stand-in for the TopOn (AnyThink) SDK's record of network SDK versions (an ad service that no
 * registry serves).
 */
package com.anythink.core.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SdkVersionUtil {
    private static final Map<Integer, String> versions = new ConcurrentHashMap<>();

    public static void recordSdkVersion(int networkFirmId, String version) {
        if (version != null && !version.equals(versions.put(networkFirmId, version))) {
            AdLog.i("SdkVersionUtil", "network " + networkFirmId + " sdk " + version);
        }
    }
}
