/*
 * Stand-in for the TopOn (AnyThink) SDK's ad info (an ad service that no registry serves).
 */
package com.anythink.core.api;

public class ATAdInfo {
    private final int networkFirmId;
    private final String networkPlacementId;

    public ATAdInfo(int networkFirmId, String networkPlacementId) {
        this.networkFirmId = networkFirmId;
        this.networkPlacementId = networkPlacementId;
    }

    public int getNetworkFirmId() {
        return networkFirmId;
    }

    public String getNetworkPlacementId() {
        return networkPlacementId;
    }
}
