/*
 * Part of the TopOn (AnyThink) SDK stand-in: the ads filled per placement id, shared by every SDK
 * object of that placement. Its answers come on the main thread, through TaskScheduler.
 */
package com.anythink.core.api;

import com.anythink.core.common.base.TaskScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class StandInAds {
    /** The network firm id that the stand-in's ads carry. */
    public static final int NETWORK_FIRM_ID = 15;

    private static final Map<String, Integer> ready = new HashMap<>();

    /**
     * Fills one ad for placementId, or gives the error that keeps it from filling.
     */
    public static synchronized AdError fill(String placementId) {
        if (!ATSDK.isInited()) {
            return ErrorCode.getErrorCode(ErrorCode.noInit, "", "SDK not initialised");
        }
        if (placementId == null || placementId.isEmpty()) {
            return ErrorCode.getErrorCode(ErrorCode.placementIdError, "", "placement id is empty");
        }
        ready.put(placementId, ready.getOrDefault(placementId, 0) + 1);
        return null;
    }

    /** Fills one ad for placementId and answers on the main thread: onFilled, or onFailed. */
    public static void load(String placementId, Runnable onFilled, Consumer<AdError> onFailed) {
        AdError error = fill(placementId);
        TaskScheduler.getInstance().post(() -> {
            if (error == null) {
                onFilled.run();
            } else {
                onFailed.accept(error);
            }
        });
    }

    /** Uses one filled ad of placementId and plays it on the main thread, or answers noAd. */
    public static void play(String placementId, Runnable play, Consumer<AdError> noAd) {
        boolean filled = take(placementId);
        TaskScheduler.getInstance().post(() -> {
            if (filled) {
                play.run();
            } else {
                noAd.accept(ErrorCode.getErrorCode(ErrorCode.noADError, "", "no ad ready"));
            }
        });
    }

    public static synchronized boolean isReady(String placementId) {
        return ready.getOrDefault(placementId, 0) > 0;
    }

    /** Uses one filled ad of placementId; false when there is none. */
    public static synchronized boolean take(String placementId) {
        int count = ready.getOrDefault(placementId, 0);
        if (count == 0) {
            return false;
        }
        ready.put(placementId, count - 1);
        return true;
    }

    public static ATAdInfo info(String placementId) {
        return new ATAdInfo(NETWORK_FIRM_ID, "net_" + placementId);
    }
}
