/*
 * Stand-in for the TopOn (AnyThink) SDK's network adapter base (an ad service that no registry
 * serves): one network's load of one ad source, its readiness, names and tracking.
 */
package com.anythink.core.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.common.entity.AdSource;
import com.anythink.core.common.entity.TrackingInfo;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class ATBaseAdAdapter {
    private AdSource unitGroupInfo;
    private TrackingInfo trackingInfo;
    protected WeakReference<Activity> activityRef;

    /** Starts the network's load; the answer goes to listener. */
    public abstract void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, ATCustomLoadListener listener);

    public abstract boolean isAdReady();

    public abstract String getNetworkName();

    public abstract String getNetworkPlacementId();

    public abstract String getNetworkSDKVersion();

    public abstract void destory();

    public void refreshActivityContext(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public AdSource getUnitGroupInfo() {
        return unitGroupInfo;
    }

    public void setUnitGroupInfo(AdSource unitGroupInfo) {
        this.unitGroupInfo = unitGroupInfo;
    }

    public TrackingInfo getTrackingInfo() {
        return trackingInfo;
    }

    public void setTrackingInfo(TrackingInfo trackingInfo) {
        this.trackingInfo = trackingInfo;
    }
}
