/*
 * Stand-in for the TopOn (AnyThink) SDK's native renderer contract (an ad service that no
 * registry serves): the game's renderer makes the ad's view and fills it.
 */
package com.anythink.nativead.api;

import android.content.Context;
import android.view.View;

public interface ATNativeAdRenderer<T> {
    View createView(Context context, int networkType);

    void renderAdView(View view, T ad);
}
