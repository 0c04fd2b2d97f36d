/*
 * Stand-in for the TopOn (AnyThink) SDK's thread pools (an ad service that no registry serves):
 * one for callbacks, one for adapter loads.
 */
package com.anythink.core.common.util.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorManager {
    private static final ExecutorManager instance = new ExecutorManager();
    private final ExecutorService executor = Executors.newCachedThreadPool(ExecutorManager::daemon);
    private final ExecutorService loadExecutor = Executors.newCachedThreadPool(ExecutorManager::daemon);

    public static ExecutorManager getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void executeLoad(Runnable runnable) {
        loadExecutor.execute(runnable);
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "anythink");
        thread.setDaemon(true);
        return thread;
    }
}
