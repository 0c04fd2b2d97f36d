/*
 * Runs tasks on a shared static pool that starts with no threads, hands each task to an idle
 * thread or starts a new one, and drops threads idle for sixty seconds.
 */
package com.valvivio.gsdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Dispatcher {
    static ExecutorService cachedThreadPool = new ThreadPoolExecutor(0,
            Integer.MAX_VALUE,
            60L,
            TimeUnit.SECONDS,
            new SynchronousQueue<>());

    public static void runAsync(Runnable runnable) {
        cachedThreadPool.execute(runnable);
    }
}
