/*
 * Checked exception that PerformanceStatsImpl.startLogging throws to reject a request to start
 * logging; each constructor only passes its message and cause to Exception.
 */
package com.telrinia.utils.stats;

public class PerfStatException extends Exception
{
    public PerfStatException ()
    {
        super();
    }
    public PerfStatException (String s)
    {
        super (s);
    }
    public PerfStatException (String s, Throwable throwable)
    {
        super (s, throwable);
    }
    public PerfStatException (Throwable throwable)
    {
        super (throwable);
    }
}
