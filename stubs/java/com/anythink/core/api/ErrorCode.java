/*
 * Stand-in for the TopOn (AnyThink) SDK's error codes (an ad service that no registry serves):
 * the codes that the project and the stand-in use, each with its description.
 */
package com.anythink.core.api;

import java.util.HashMap;
import java.util.Map;

public class ErrorCode {
    public static final String timeOutError = "2001";
    public static final String adapterNotExistError = "2002";
    public static final String loadingOnShowingError = "2011";
    public static final String noInit = "3001";
    public static final String placementIdError = "3002";
    public static final String noADError = "4001";

    private static final Map<String, String> DESCRIPTIONS = new HashMap<>();

    static {
        DESCRIPTIONS.put(timeOutError, "Ad load timed out.");
        DESCRIPTIONS.put(adapterNotExistError, "Adapter does not exist.");
        DESCRIPTIONS.put(loadingOnShowingError, "Ad source is showing.");
        DESCRIPTIONS.put(noInit, "SDK is not initialised.");
        DESCRIPTIONS.put(placementIdError, "Placement id is empty.");
        DESCRIPTIONS.put(noADError, "No ad filled.");
    }

    public static AdError getErrorCode(String code, String platformCode, String platformMsg) {
        String desc = DESCRIPTIONS.containsKey(code) ? DESCRIPTIONS.get(code) : "Unknown error.";
        return new AdError(code, desc, platformCode, platformMsg);
    }
}
