/*
 * Runs concurrent reads and writes on one static thread pool, started when the class loads and
 * stopped by shutdown.
 */
package com.telrinia.utils.data.persistent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A singleton thread pool. Provides statically access to thread pool for performing concurrent io.
 *
 */
public class ConcurrentIO
{
    private static final int    MINTHREADS = 8;
    private static final int    MAXTHREADS = 16;
    private static final int    IDLETIME   = 10;    // seconds

    /**
     * Tasks that no free thread can take wait in an unbounded queue; idle threads above the core
     * count end after 10 seconds.
     */
    static private ExecutorService threadPool   = new ThreadPoolExecutor(MINTHREADS, MAXTHREADS, IDLETIME,
                                                        TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static void shutdown()
    {
        threadPool.shutdown();
    }

    /**
     * The FutureTask holds its result, so the submitter reads success or failure through get.
     */
    public static void submit(FutureTask<Throwable> ft)
    {
        threadPool.execute(ft);
    }
}
