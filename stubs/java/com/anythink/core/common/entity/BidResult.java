/*
 * Stand-in for the TopOn (AnyThink) SDK's bid result (an ad service that no registry serves): a
 * bid's price and how long it holds. There is no bidding server, so win and loss notices are
 * only logged.
 */
package com.anythink.core.common.entity;

import android.os.SystemClock;

import com.anythink.core.common.util.AdLog;

public class BidResult {
    private static final String TAG = "BidResult";

    public final double price;
    private final long expireAt;

    public BidResult(double price, long validMillis) {
        this.price = price;
        this.expireAt = SystemClock.elapsedRealtime() + validMillis;
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() >= expireAt;
    }

    public void sendWinNotice(AdSource adSource, double secondPrice) {
        AdLog.i(TAG, "win " + adSource.getAdSourceId() + " price=" + price + " second=" + secondPrice);
    }

    public void sendLossNotice(double winPrice, int reason, TrackingInfo trackingInfo, AdSource adSource) {
        AdLog.i(TAG, "loss " + adSource.getAdSourceId() + " winPrice=" + winPrice + " reason=" + reason);
    }

    public void notifyBidLoss(double winPrice, boolean winnerFromBidding, int reason, TrackingInfo trackingInfo, AdSource adSource, int winnerNetworkFirmId) {
        AdLog.i(TAG, "loss " + adSource.getAdSourceId() + " winPrice=" + winPrice + " winnerBidding=" + winnerFromBidding
                + " reason=" + reason + " winnerNw=" + winnerNetworkFirmId);
    }
}
