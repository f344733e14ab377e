/*
 * Counts active request threads in one eagerly created instance shared by all callers. The
 * AtomicInteger lets threads change the count without locking, and each increment must be matched
 * by a decrement to keep the count right.
 */
package com.telrinia.utils.tcp.server.monitor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the count of the request threads (connections) that the servers are serving.
 */
public class PerformanceMonitor {

    private static PerformanceMonitor instance = new PerformanceMonitor();

    private AtomicInteger activeThreadCount = new AtomicInteger();

    public static PerformanceMonitor getInstance() {
        return instance;
    }

    public void incrementActiveThreadCount() {
        activeThreadCount.incrementAndGet();
    }

    public void decrementActiveThreadCount() {
        activeThreadCount.decrementAndGet();
    }

    public int getActiveThreadCount() {
        return activeThreadCount.get();
    }
}
