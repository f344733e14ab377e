/*
 * Accumulates timing statistics for one event id: the request count, the summed elapsed time, the
 * smallest and largest sample with the info string that produced each, and a failure count with a
 * tally per info string. Every counter is an atomic value or a concurrent map, so callers on
 * different threads can update the same instance. compute records a successful sample and
 * computeFailedRequests records a failure. reset returns everything to the constructor's zeroed
 * state, and the setters overwrite counters directly.
 */
package com.telrinia.utils.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class PerfStatInfo
{
    private AtomicLong numRequests          = new AtomicLong ();
    private AtomicLong failedRequests       = new AtomicLong ();
    private AtomicLong totalTimeElapsed     = new AtomicLong ();
    /**
     * For both maxTime and minTime, zero means no sample has been seen yet, so the first compute
     * call sets both to that sample.
     */
    private AtomicLong maxTime              = new AtomicLong ();
    private AtomicLong minTime              = new AtomicLong ();
    private AtomicReference<String> minTimedRequestName     = new AtomicReference<String>();
    private AtomicReference<String> maxTimedRequestName     = new AtomicReference<String>();
    /**
     * Keys are info strings given to computeFailedRequests; each value counts the failures that
     * carried that string.
     */
    private ConcurrentHashMap<String, Long> failedRequestInfoMap = new ConcurrentHashMap<String, Long> ();

    public PerfStatInfo()
    {
        numRequests.set (0);
        maxTime.set (0);
        minTime.set (0);
        totalTimeElapsed.set (0);
        failedRequests.set (0);
      failedRequestInfoMap.clear();
      minTimedRequestName.set(null);
      maxTimedRequestName.set(null);
    }

    /**
     * Units are whatever the caller passes; PerformanceStatsImpl passes nanoseconds. For example,
     * samples 5, 3 and 9 leave min 3, max 9, total 17 and count 3.
     */
    public void compute (long elapsedTime, String info){
        numRequests.incrementAndGet();
        totalTimeElapsed.addAndGet(elapsedTime);

        if (minTime.get() == 0 || minTime.get() > elapsedTime) {
            minTime.set(elapsedTime);
            // A null info keeps the previous name, so the stored name can belong to an earlier
            // sample than the current minimum.
            if (info != null)
            {
                minTimedRequestName.set(info);
            }
        }
        if (maxTime.get() == 0 || maxTime.get() < elapsedTime) {
            maxTime.set(elapsedTime);
            if (info != null)
            {
                maxTimedRequestName.set(info);
            }
        }
    }

    public void reset()
    {
        numRequests.set(0);
      maxTime.set(0);
      minTime.set(0);
      totalTimeElapsed.set(0);
        failedRequests.set(0);
      failedRequestInfoMap.clear();
      maxTimedRequestName.set(null);
      minTimedRequestName.set(null);
    }

    public long getMaxTime()
    {
        return maxTime.get();
    }//end method getMaxTime()

    public void setMaxTime(long max)
    {
        maxTime.set(max);
    }//end method setMaxTime()

    public long getMinTime()
    {
        return minTime.get();
    }//end method getMinTime()

    public void setMinTime(long min)
    {
        minTime.set(min);
    }//end method setMinTime()

    /**
     * Leaves numRequests and the time totals alone. A null info only raises the count; merge with
     * Long::sum starts a new key at 1 and adds 1 to an existing one.
     */
    public void computeFailedRequests (String requestInfo)
    {
        failedRequests.incrementAndGet();
        if (requestInfo != null)
        {
            failedRequestInfoMap.merge(requestInfo, 1L, Long::sum);
        }
    }

    public long getFailedRequests () {
        return failedRequests.get();
    }

  /**
   * Unlike compute, these counter updates leave the min and max values untouched.
   */
  public void incrementNumRequests() {
      numRequests.incrementAndGet();
    }

    public long getTotalTimeElapsed() {
        return totalTimeElapsed.get();
    }

  public void addTotalTimeElapsed(long timeElapsed) {
      totalTimeElapsed.addAndGet(timeElapsed);
    }

  public  long getNumRequests () {
        return numRequests.get();
  }

  public void setNumRequests(long numRequests) {
    this.numRequests.set(numRequests);
  }

  public void setTotalTimeElapsed(long timeElapsed) {
        totalTimeElapsed.set(timeElapsed);
  }

  /**
   * Returns the live map, not a copy, so later failures show up in it and reset empties it.
   */
  public Map<String, Long> getFailedRequestMap ()
  {
      return failedRequestInfoMap;
  }

  /**
   * Null until a sample with a non-null info becomes the maximum.
   */
  public String getMaxTimeRequest ()
  {
      return maxTimedRequestName.get();
  }

  public String getMinTimeRequest ()
  {
      return minTimedRequestName.get();
  }
}
