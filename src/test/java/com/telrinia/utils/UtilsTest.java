/*
 * Exercises three utilities: LRUCache eviction order, Polling scheduling a task again after a run
 * that throws, and PerformanceStats refusing a second start.
 */
package com.telrinia.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.Test;

import com.telrinia.utils.stats.PerfStatException;
import com.telrinia.utils.stats.PerformanceStats;

public class UtilsTest {

    @Test
    public void lruCacheEvictsLeastRecentlyUsed() {
        final List<String> evicted = new ArrayList<String>();
        LRUCache<String, Integer> cache = new LRUCache<String, Integer>(2) {
            @Override
            protected void removalCallback(java.util.Map.Entry<String, Integer> eldest) {
                evicted.add(eldest.getKey());
            }
        };
        cache.put("a", 1);
        cache.put("b", 2);
        // With room for two, reading "a" makes "b" the least recently used, so putting "c" evicts
        // "b" and the key order becomes a, c.
        cache.get("a");
        cache.put("c", 3);
        assertEquals(Arrays.asList("b"), evicted);
        assertEquals(Arrays.asList("a", "c"), new ArrayList<String>(cache.keySet()));
    }

    @Test
    public void pollingRunsTaskAgainAfterInterval() throws Exception {
        // The latch reaches zero only on the third run, and the second run throws, so the test
        // passes only if a run that throws is still scheduled again.
        final CountDownLatch runs = new CountDownLatch(3);
        Polling.getInstance().addPolling(new PollingUnit() {
            public void performTask() {
                runs.countDown();
                if (runs.getCount() == 1) {
                    throw new RuntimeException("a failing run is scheduled again");
                }
            }
        }, 20);
        assertTrue(runs.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void statsLoggingThatCannotStartSaysSo() throws Exception {
        PerformanceStats stats = PerformanceStats.getInstance();
        stats.startLogging(Logger.getLogger("statsTest"), 60000);
        // The second start must throw; endLogging in finally stops the shared instance so later
        // tests can start logging again.
        try {
            stats.startLogging(Logger.getLogger("statsTest"), 60000);
            fail("logging is already running");
        } catch (PerfStatException expected) {
        } finally {
            stats.endLogging();
        }
    }
}
