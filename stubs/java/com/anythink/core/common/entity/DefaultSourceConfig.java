/*
 * Stand-in for the TopOn (AnyThink) SDK's fallback setting (an ad service that no registry
 * serves): the network whose source is requested out of turn, and after how many milliseconds.
 */
package com.anythink.core.common.entity;

public class DefaultSourceConfig {
    public final int networkFirmId;
    public final long delay;

    public DefaultSourceConfig(int networkFirmId, long delay) {
        this.networkFirmId = networkFirmId;
        this.delay = delay;
    }
}
