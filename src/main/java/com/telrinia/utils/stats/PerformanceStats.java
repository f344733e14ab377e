/*
 * Abstract front for event timing: callers get the single shared instance from getInstance and
 * bracket each event with registerStartEvent and then a finish or failed call that uses the same
 * id. Each one-argument overload passes a null info. The abstract methods also cover periodic
 * logging control, fetching stats, reset and an on/off switch.
 */
package com.telrinia.utils.stats;

import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class PerformanceStats
{
  private static PerformanceStats instance = null;


  /**
   * Creates a PerformanceStatsImpl on the first call; the second null check inside the lock stops
   * two threads that both saw null from each creating one.
   */
  public static PerformanceStats getInstance () {
    if (null == instance) {
      synchronized (PerformanceStatsImpl.class) {
        if (null == instance) {
            instance = new PerformanceStatsImpl();
        }
      }
    }
    return instance;
  }

  public abstract void init ();

  public abstract void destroy();

  public abstract void registerStartEvent(String id) ;

  public void registerFinishEvent (String id) { registerFinishEvent (id, null);    }

  public abstract void registerFinishEvent (String id, String info);

  public abstract void registerFailedEvent (String id, String info);

    public void registerFailedEvent (String id) { registerFailedEvent (id, null);    }

  public abstract void endLogging();

  public abstract void startLogging(Logger log, long periodInMillis) throws PerfStatException;

  public abstract HashMap getStats ();

    public abstract void reset();

    public abstract boolean isLogInAction();

    public abstract boolean isDisabled();
    public abstract void    disable();
    public abstract void	enable();
}
