/*
 * Implements the stats singleton. Start times are kept in a per-thread map keyed by event id, and
 * a finish on the same thread turns the nanoTime difference into a sample in the shared
 * PerfStatInfo for that id. startLogging stores a logger and sets a static flag that makes each
 * finish also log its duration in milliseconds, then starts a thread running PerfStatLogTask,
 * which calls endLogging after the period. disable zeroes every counter and stops logging; the
 * disabled and logInAction flags are static, so all instances share them.
 */
package com.telrinia.utils.stats;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class PerformanceStatsImpl extends PerformanceStats
{
  private static Logger log = Logger.getLogger (PerformanceStatsImpl.class);
  
  /**
   * Holds one PerfStatInfo per event id, created on the first finish or failure and never removed;
   * reset only zeroes them.
   */
  private ConcurrentHashMap<String, PerfStatInfo> infoMap = new ConcurrentHashMap<String, PerfStatInfo>();
  private static final String	LOG_SCHEDULED 	 = "Logging scheduled";
  private static final String	LOG_STOPPED 	 = "Logging stopped";
  private static final String	LOG_IN_PROGRESS  = "Logging in progress, check back after ";
  private static final String 	UNEXPECTED_ERROR = "Unexpected exception caught";
  private Thread loggingThread = null;
  private PerfStatLogTask logTask = null;
  private static boolean disabled = false;
  private Logger customLogger = null;
  private static boolean logInAction = false;

  protected PerformanceStatsImpl () {}

    //
    // start event times stored in the threadlocal hashmap by event string id
    //
    private static ThreadLocal<HashMap<String,Long>>  localEventStartHash = new ThreadLocal<HashMap<String,Long>>()
    {
        @Override
        protected synchronized HashMap<String,Long> initialValue()
        {
            return new HashMap<String,Long>();
        }
    };

  /**
   * Removes the start time as it reads it, so one start pairs with at most one finish or failure;
   * a second finish, or a finish on another thread, gets null.
   */
  private static Long getStartTime(String id) {
      HashMap<String,Long> hm = localEventStartHash.get();
      return hm.remove(id);
  }

  private static void setStartTime(String id) {
	  // Starting the same id again on this thread before it finishes replaces the earlier start
	  // time.
	  Long startTime = System.nanoTime();
	  
	  HashMap<String,Long> hm = localEventStartHash.get();
	  hm.put (id, startTime);
  }
    
  @Override
  public void registerFailedEvent(String id, String info)
  {
      try
      {
        // Consumes the start time even though only the failure count changes, so a later finish
        // for the same id finds nothing.
        Long startTime = getStartTime(id);

        if (startTime != null) {
          // No failure is counted when this thread has no open start for the id.
          PerfStatInfo currInfo        = infoMap.computeIfAbsent (id, k -> new PerfStatInfo ());
          currInfo.computeFailedRequests (info);
        }
      }
      catch (Throwable t)
      {
          log.error (UNEXPECTED_ERROR,t);
      }
  }

  @Override
  public void registerStartEvent(String id)
  {
      try
      {
          // While disabled no start time is stored, so a finish after a later enable still records
          // nothing for that start.
          if(!disabled)
          {
        	  setStartTime(id);
          }
      }
      catch (Throwable t)
      {
          log.error (UNEXPECTED_ERROR,t);
      }
  }

  @Override
  public void registerFinishEvent(String id, String info)
  {
      try
      {
          if(!disabled)
          {
              Long startTime = getStartTime(id);

              if (startTime != null) {
                
                // Nanoseconds; the immediate log divides by 1000000, so 2500000000 ns logs as 2500
                // ms with the remainder dropped.
                long elapsedTime = System.nanoTime() - startTime;
                
                //
                // stats compute
                //
                addInfo (id, info, elapsedTime);
                
                //
                // immediate log if needed
                //

                if(isLogInAction() && customLogger != null)
                {
                    customLogger.info (id + " = " + elapsedTime/1000000 + " ms.");
                }
           }
          }
      }
      catch (Throwable t)
      {
          log.error (UNEXPECTED_ERROR,t);
      }
  }

    @Override
    public boolean isLogInAction () {
        return logInAction;
    }

    private void setLogInAction (boolean bEnabled) {
       logInAction = bEnabled;
    }
    
    @Override
    public void startLogging(Logger log, long periodInMillis) throws PerfStatException
    {
      try {
          // The checks run in this order, so a disabled instance reports disabled even when
          // logging is already running or the arguments are invalid.
          if(disabled)
          {
              throw new PerfStatException ("Stats are disabled");
          }
          if (isLogInAction ())
          {
              throw new PerfStatException (LOG_IN_PROGRESS);
          }
          if (log == null)
          {
              throw new PerfStatException ("Invalid logger specified");
          }
          if (periodInMillis <= 0)
          {
              throw new PerfStatException ("Invalid time period specified");
          }

          log.info(LOG_SCHEDULED);
          // The logger and flag are set before the thread starts, so finish events log at once.
          setCustomLogger (log);
          setLogInAction (true);
          logTask = new PerfStatLogTask(periodInMillis);
          loggingThread = new Thread("StatsLoggingThread")
          {
              public void run()
              {
            	  logTask.runLogger();
              }
          };
          loggingThread.start();
      } catch (PerfStatException e) {
          // Validation failures go to the caller; any other throwable is only logged.
          throw e;
      } catch (Throwable t) {
          // the parameter may be null here, so use the class logger
          PerformanceStatsImpl.log.error (UNEXPECTED_ERROR,t);
      }
    }

  @Override
  public void endLogging() {
      try {
          // Clears the flag first so finish events stop logging at once. The interrupt makes
          // PerfStatLogTask return from its sleep; when the task itself calls this, it interrupts
          // its own thread and then returns.
          setLogInAction (false);
          if (loggingThread != null) {
              loggingThread.interrupt();
          }
          log.info(LOG_STOPPED);
      } catch (Throwable t) {
          log.error (UNEXPECTED_ERROR,t);
      }
  }

  private void addInfo (String id, String info, long qty) {
    PerfStatInfo currInfo = infoMap.computeIfAbsent (id, k -> new PerfStatInfo ());
    currInfo.compute (qty, info);
  }

    @Override
  public HashMap getStats()
  {
    // A new map, but its values are the live PerfStatInfo objects, so later events and reset
    // change what the caller sees.
    HashMap<String,PerfStatInfo> statsMap = new HashMap<String,PerfStatInfo> ();
    for (String id: infoMap.keySet())
    {
        statsMap.put (id, infoMap.get(id));
    }
    return statsMap;
  }

    private void setCustomLogger (Logger customLogger)
    {
        this.customLogger = customLogger;
    }

    @Override
    public void reset()
    {
        // Ids stay in the map; each PerfStatInfo is zeroed in place.
        for (String id:infoMap.keySet())
        {
            infoMap.get(id).reset();
        }
    }

    @Override
    public void destroy() {
        endLogging();
    }

    @Override
    public void init() {
    }

    /**
   * for Testing purposes only
   * @param args String[]
   */
   public static void main (String args[]) {
       try
       {
              // Logs for 80000 ms, times eventA and eventB ten times across one-second sleeps,
              // then prints the stats for each id.
              Logger myLogger = Logger.getLogger("PerformanceTestLogger");
              long numMillis = 80000L;
              PerformanceStats.getInstance().startLogging(myLogger, numMillis);

              for(int i = 0; i < 10; i++)
              {
                  PerformanceStats.getInstance().registerStartEvent("eventA");
                  PerformanceStats.getInstance().registerStartEvent("eventB");
                  Thread.sleep(1000);
                  PerformanceStats.getInstance().registerFinishEvent("eventA",null);
                  PerformanceStats.getInstance().registerFinishEvent("eventB", "TSpec1");
              }

              // The last finish call already removed eventB's start time, so this records no
              // failure.
              PerformanceStats.getInstance().registerFailedEvent("eventB", "TSpec1");

              HashMap statsMap = PerformanceStats.getInstance().getStats();
              Iterator<String> statIter = statsMap.keySet().iterator();
              while(statIter.hasNext())
              {
                  String statId = statIter.next();
                  // Times print in nanoseconds, each near 1000000000 because of the one-second
                  // sleep.
                  PerfStatInfo perfStatInfo = (PerfStatInfo)statsMap.get(statId);
                  log.info(statId + ". Total Requests = " + perfStatInfo.getNumRequests());
                  log.info(statId + ". Total Failed Requests = " + perfStatInfo.getFailedRequests());
                  log.info(statId + ". Max time request = " + perfStatInfo.getMaxTimeRequest() + ". Max time = " + perfStatInfo.getMaxTime());
                  log.info(statId + ". Min time request = " + perfStatInfo.getMinTimeRequest() + ". Min time = " + perfStatInfo.getMinTime());
                  log.info(statId + ". Total elapsed time = "  + perfStatInfo.getTotalTimeElapsed());
                  Map<String,Long> failedRequestMap = perfStatInfo.getFailedRequestMap();
                  if (failedRequestMap != null)
                  {
                      for(String s:failedRequestMap.keySet())
                      {
                          log.info("Failed request : " + s + " = " + failedRequestMap.get(s));
                      }
                  }
              }

              PerformanceStats.getInstance().endLogging();

       }
       catch (InterruptedException e)
       {
           
      } catch (PerfStatException e1) {
    
       } 
   }

    
    public boolean isDisabled()
    {
        return disabled;
    }
    
    public void disable()
    {
    	// The flag is set before reset so new starts are ignored while the counters are cleared.
    	// enable only clears the flag; logging stays stopped until startLogging is called again.
    	disabled = true;
    	
    	//
    	// locally disable stats and log
    	//
    	reset();
    	endLogging();
    }
    
    public void enable()
    {
    	disabled = false;
    }
}
