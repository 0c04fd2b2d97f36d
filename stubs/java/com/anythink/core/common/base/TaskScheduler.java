/*
 * Stand-in for the TopOn (AnyThink) SDK's scheduler (an ad service that no registry serves): posts
 * to the main thread, now or later, and holds the app context that ATSDK.init gives it.
 */
package com.anythink.core.common.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TaskScheduler {
    private static final TaskScheduler instance = new TaskScheduler();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Context context;

    public static TaskScheduler getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void remove(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }
}
