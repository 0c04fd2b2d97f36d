/*
 * Stand-in for the TopOn (AnyThink) SDK's record of network failures (an ad service that no
 * registry serves): when each ad source last failed.
 */
package com.anythink.core.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkErrorRecorder {
    private static final NetworkErrorRecorder instance = new NetworkErrorRecorder();

    /** Ad source id to the time of its last failure, in milliseconds. */
    public final Map<String, Long> errorTimeMap = new ConcurrentHashMap<>();

    public static NetworkErrorRecorder getInstance() {
        return instance;
    }
}
