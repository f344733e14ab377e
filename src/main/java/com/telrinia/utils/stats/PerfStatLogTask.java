/*
 * Runs on the stats logging thread and ends logging once a set period has passed, by calling
 * endLogging on the shared PerformanceStatsImpl instance. It checks the clock once a minute, so
 * logging stops at the first check after the period.
 */
package com.telrinia.utils.stats;

public class PerfStatLogTask
{
    private long periodInMillis                     = -1;

    public PerfStatLogTask (long periodInMillis)
    {
        this.periodInMillis = periodInMillis;
    }
    public void runLogger()
    {
        long startTime = System.currentTimeMillis();
        try
        {
            for (;;)
            {
                long endTime = System.currentTimeMillis();
                if ((endTime - startTime) > periodInMillis)
                {
                    PerformanceStatsImpl.getInstance().endLogging();
                    return;
                }
                try
                {
                    // With an 80000 ms period, checks fall near 0, 60000 and 120000 ms, so logging
                    // ends around 120000 ms. An interrupt returns without calling endLogging.
                    Thread.sleep(60000);
                }
                catch (InterruptedException e)
                {
                  //assume that interupt was meant to cancel task
                  return;
                }
                if (Thread.interrupted())
                    return;
             }
        }
        catch (Throwable t)
        {
        }
    }
}
