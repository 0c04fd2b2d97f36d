/*
 * Stand-in for the TopOn (AnyThink) SDK's event reporter (an ad service that no registry serves):
 * there is no tracking server, so it logs each event under the tag "EventReporter".
 */
package com.anythink.core.common.report;

import android.content.Context;

import com.anythink.core.common.entity.TrackingInfo;
import com.anythink.core.common.util.AdLog;

public class EventReporter {
    private static final EventReporter instance = new EventReporter();

    public static EventReporter getInstance(Context context) {
        return instance;
    }

    public void report(int eventType, TrackingInfo trackingInfo) {
        AdLog.i("EventReporter", "event " + eventType + ": " + trackingInfo);
    }
}
