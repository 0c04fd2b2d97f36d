/*
 * Stand-in for the TopOn (AnyThink) SDK's tracking record (an ad service that no registry
 * serves): what the reporters are told of one request of the waterfall.
 */
package com.anythink.core.common.entity;

public class TrackingInfo {
    public int bidResultType;
    public int timeoutStatus;
    public int fillType;

    private String placementId = "";
    private String unitId = "";
    private String adSceneId = "";
    private String requestIds = "";
    private int cycleType;
    private int sourceType;
    private int sceneType;
    private String adSourceId = "";
    private int networkFirmId;
    private String networkName = "";
    private String networkPlacementId = "";
    private int level;
    private boolean last;
    private long costTime;
    private long timeFromRequestStart;
    private long dataLoadedTime;
    private long longTimeoutTime;
    private boolean loaded;
    private int loadedReason;

    public TrackingInfo(String placementId, String unitId, String adSceneId, String requestIds, int cycleType, int sourceType, int sceneType) {
        this.placementId = placementId;
        this.unitId = unitId;
        this.adSceneId = adSceneId;
        this.requestIds = requestIds;
        this.cycleType = cycleType;
        this.sourceType = sourceType;
        this.sceneType = sceneType;
    }

    /** A copy for one adapter's request. */
    public TrackingInfo copy() {
        TrackingInfo info = new TrackingInfo(placementId, unitId, adSceneId, requestIds, cycleType, sourceType, sceneType);
        info.timeFromRequestStart = timeFromRequestStart;
        return info;
    }

    public void setAdSource(String adSourceId, int networkFirmId, String networkName, int level, boolean last) {
        this.adSourceId = adSourceId;
        this.networkFirmId = networkFirmId;
        this.networkName = networkName;
        this.level = level;
        this.last = last;
    }

    public String getRequestIds() {
        return requestIds;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public int getNetworkFirmId() {
        return networkFirmId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public int getLevel() {
        return level;
    }

    /** Whether the request was the last of the waterfall's normal sources. */
    public boolean isLast() {
        return last;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public void setNetworkPlacementId(String networkPlacementId) {
        this.networkPlacementId = networkPlacementId;
    }

    public void setTimeFromRequestStart(long timeFromRequestStart) {
        this.timeFromRequestStart = timeFromRequestStart;
    }

    public void setDataLoadedTime(long dataLoadedTime) {
        this.dataLoadedTime = dataLoadedTime;
    }

    public long getLongTimeoutTime() {
        return longTimeoutTime;
    }

    public void setLongTimeoutTime(long longTimeoutTime) {
        this.longTimeoutTime = longTimeoutTime;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setLoadedReason(int loadedReason) {
        this.loadedReason = loadedReason;
    }

    @Override
    public String toString() {
        return "placement=" + placementId + " unit=" + unitId + " scene=" + adSceneId + " requestIds=" + requestIds
                + " cycle=" + cycleType + " sourceType=" + sourceType + " sceneType=" + sceneType
                + " adSource=" + adSourceId + " nw=" + networkFirmId + "/" + networkName + " nwPlacement=" + networkPlacementId
                + " level=" + level + " last=" + last + " cost=" + costTime + " fromStart=" + timeFromRequestStart
                + " dataLoaded=" + dataLoadedTime + " longTimeout=" + longTimeoutTime + " loaded=" + loaded
                + " loadedReason=" + loadedReason + " bidResultType=" + bidResultType + " timeoutStatus=" + timeoutStatus
                + " fillType=" + fillType;
    }
}
