package com.telrinia.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The polling class allows us to schedule a polling task which can be performed.
 */
public class Polling {

     protected static Polling instance = new Polling();

    /**
     * Return an instance of this class. This class is designed to be a singleton.
     * @return
     */
    public static Polling getInstance()
    {
        return instance;
    }

    /**
     * A single Timer thread runs all tasks in turn, so a slow unit delays the others.
     */
    protected Timer t = new Timer();
    protected long counter = 0;

    protected Polling() {
    }

    /**
     * Shutdown this polling
     */
    public void shutdown()
    {
        t.cancel();
    }

    /**
     * This adds a new polling task to the available set.
     * @param pu
     * @param interval
     */
    public void addPolling(PollingUnit pu, long interval)
    {
        PollingTask pt = new PollingTask(pu, interval);
        // The first run happens one interval after adding, not immediately.
        t.schedule(pt, interval);
    }

    /**
     * Schedule a new task. THe same task will be queued to run post its invocation.
     * @param pt
     */
    public void scheduleTask(PollingTask pt) {
            if (pt == null) {
                return;
            }
            // A negative interval ends the polling, since Timer rejects negative delays.
            if (pt.interval < 0) {
                return;
            }
        // A TimerTask cannot be scheduled twice, so a fresh task with the same unit and interval
        // replaces it.
        pt.cancel();
        pt = new PollingTask(pt.unit,pt.interval);
         t.schedule(pt, pt.interval);
        counter++;
            // Cancelled tasks stay in the Timer queue until purged, here once every 1000
            // reschedules.
            if (counter % 1000 == 0) {
                t.purge();
            }
        return;
    }

    /**
     * Individual polling task class
     */
    protected class PollingTask extends TimerTask
    {
        boolean performingTask = false;
        PollingUnit unit = null;
        long interval = -1;
        protected PollingTask(PollingUnit unit, long interval) {
            this.unit =  unit;
            this.interval = interval;
        }
        @Override
        public void run() {
            synchronized (this) {
                // Task is being performed.
                if (performingTask) {
                    return;
                }
            }
            try {
                synchronized (this) {
                    performingTask = true;
                }
                if (unit != null) {
                    unit.performTask();
                }
            } catch (Throwable t) {
                // Catching Throwable keeps a failing unit from killing the shared Timer thread.
                t.printStackTrace();
            } finally {
                synchronized (this) {
                    performingTask =false;
                }
               // Rescheduling happens in finally, so polling goes on even after the unit throws.
               scheduleTask(this);
            }
        }

    }
}
