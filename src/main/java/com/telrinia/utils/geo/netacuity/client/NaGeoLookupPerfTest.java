/*
 * Measures lookup latency and throughput by running many threads that each issue timed lookups
 * through GeoIPLookup against one server. The outer runTest initializes NetAcuity mode, runs the
 * test and tears the lookup down. The inner runTest reads the address file, starts one thread per
 * row of timings, joins them all and prints statistics. Each thread calls sendRequest repeatedly;
 * sendRequest picks a random address from the shared list and counts a failure whenever the lookup
 * returns null. Timings are kept in nanoseconds and converted to milliseconds only when printed.
 */
package com.telrinia.utils.geo.netacuity.client;

import com.telrinia.utils.geo.GeoIPLookup;
import com.telrinia.utils.geo.GeoLookupException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class NaGeoLookupPerfTest
{
    /* Multi-threaded performance test
    */

    protected static String host = "geo-perf.example";
    /**
     * One IP address per line; readFile reads it before any thread starts.
     */
    protected String file = "/tmp/ips.txt";

    private static Logger log = Logger.getLogger(NaGeoLookupPerfTest.class);

    /**
     * Atomic because all test threads update these counters concurrently through sendRequest.
     */
    private AtomicInteger numFailedRequests = new AtomicInteger();

    private AtomicInteger numSuccessRequests = new AtomicInteger();

    private AtomicInteger numRetryAttempts = new AtomicInteger();

    protected List<String> ips = null;

    protected ArrayList<Thread> threads = new ArrayList<Thread>();

    /**
     * One row per thread and one entry per run, in nanoseconds; each thread replaces only its own
     * row with the array its runTest returns.
     */
    protected long[][] timings = null;

    public void runTest(String iserver, int numThreads, int runs) {

        // Must come first, since sendRequest calls GeoIPLookup.getInstance(), which is null until
        // initialize succeeds.
        initGeoLookupNA(iserver);

        host = iserver;
        runTest(numThreads, runs);

        // Runs only after the inner runTest has joined every test thread, so no lookup is still
        // using the pool.
        GeoIPLookup.getInstance().tearDown();
    }

    // perfomance test

    private void initGeoLookupNA(String iserver) {
        Properties newProps = new Properties();
        newProps.put(GeoIPLookup.GEO_LOOKUP_MODE, GeoIPLookup.NETACUITY);
        newProps.put("NaGeoLookupServerHost", iserver);
        // Parsed by NaGeoIPLookupImpl.init, whose default is also 100.
        newProps.put("NaGeoLookupServerConnPoolSize", "100");

        try {
            GeoIPLookup.initialize(newProps);
        } catch (GeoLookupException e) {
            System.out.println("Initialization failed");
            // Turns the checked exception into an unchecked one, so the test stops before any
            // thread starts.
            throw new RuntimeException ("Initialized failed");
        }
    }

    private void initGeoLookupMM(String iserver) {
        Properties newProps = new Properties();
        newProps.put(GeoIPLookup.GEO_LOOKUP_MODE, GeoIPLookup.MAXMIND);

        try {
            GeoIPLookup.initialize(newProps);
        } catch (GeoLookupException e) {
            System.out.println("Initialization failed");
        }

    }

    public void runTest(int numThreads, int runs) {
        readFile();

        long startTime = Calendar.getInstance().getTimeInMillis();
        timings = new long[numThreads][];
        for (int k = 0; k < numThreads; ++k) {
            timings[k] = new long[runs];
            final int index = k;
            Thread t = new Thread("Test " + k) {
                public void run() {
                    timings[index] = runTest(runs);
                }
            };
    
            threads.add(t);
            t.start();
        }
        // Joining every thread before reading timings ensures each row holds that thread's final
        // array.
        for (int k = 0; k < numThreads; ++k) {
            try {
                threads.get(k).join();
            } catch (InterruptedException e) {
              e.printStackTrace();  
            }
        }
        // Calculate results
        long minTime = Long.MAX_VALUE;
        long maxTime = -1;
        long totalTime = 0;
        for (int i=0; i<numThreads; ++i) {
          for (int j=0; j<runs; ++j) {
              // Zero entries are skipped for min and max, because a row whose runTest stopped on
              // an IOException keeps zeros in its unfilled slots; those zeros still count in
              // totalTime and in the average's divisor.
              if (minTime > timings[i][j] && timings[i][j] > 0) {
                  minTime = timings[i][j];
              }
              if (maxTime < timings[i][j] && timings[i][j] > 0) {
              		maxTime = timings[i][j];
              }
              totalTime += timings[i][j];
          }
        }
        
        long stopTime = Calendar.getInstance().getTimeInMillis();
        System.out.println("Minimum Time for a request: " + (minTime/1000000) + " millis");
        System.out.println("Maximum Time for a request: " + (maxTime/1000000) + " millis");
        // Example: 10 threads of 1000 runs with totalTime 50,000,000,000 ns gives 50,000,000,000 /
        // 10,000 = 5,000,000 ns, printed as 5 millis; integer division truncates at each step.
        System.out.println("Average Time for a request: " + (totalTime/(numThreads*runs)/1000000) + " millis");
        System.out.println("Total time: " + (stopTime - startTime) + " millis");
        System.out.println("Average time: " + ((stopTime - startTime)/(numThreads*runs)) + " millis");
        System.out.println("Total Requests: " + (numThreads*runs));
        // Guards the division: a run under 1000 ms has zero whole seconds and skips the rate line.
        // Example: 10,000 requests in 20,500 ms give 20 seconds and 500 requests per second.
        if (((stopTime - startTime)/1000) > 0) {
            System.out.println("Requests per sec: " + (numThreads*runs)/((stopTime - startTime)/1000));
        }

        System.out.println("Total FAILED Requests " + this.numFailedRequests.get());

        System.out.println("Total RETRIES " + this.numRetryAttempts);
    }

    public long[] runTest(int runs) {
        long[] retVal = new long[runs];
        // send requests one after the other and time each one
        try {

            r = new Random(Calendar.getInstance().getTimeInMillis());

            long startTime = -1;
            long endTime = -1;

            // warm up run
            sendRequest();

            // The warm-up request above is not timed but still updates the success and failure
            // counters; System.nanoTime is used for each interval because it is monotonic, unlike
            // the wall clock used for the total.
            for (int i=0; i<runs; ++i) {
                startTime = System.nanoTime();
                sendRequest();
                endTime = System.nanoTime();
                retVal[i] = endTime - startTime;
            }

        } catch (IOException ie) {
            ie.printStackTrace();

        }
        return retVal;
    }

    Random r = null;
    int totalAddresses = 0;

    protected void sendRequest() throws IOException {
        String s = null;
        // The remainder of a signed int lies between -(totalAddresses-1) and totalAddresses-1, so
        // Math.abs yields a valid index; for example, -7 % 5 is -2, giving index 2. An empty file
        // makes totalAddresses zero, and this throws ArithmeticException.
        int index = Math.abs(r.nextInt() % totalAddresses);        
        s = ips.get(index);

        HashMap<String, String> result = null;
        try {
            result = GeoIPLookup.getInstance().doLookup(s);
        } catch (GeoLookupException e) {
            e.printStackTrace();
        }
        // A null map counts as a failure; a GeoLookupException also leaves result null and is
        // counted the same way.
        if (result == null) {
            log.info("Lookup failed. No result for id : " + s);
            this.numFailedRequests.incrementAndGet();
        } else {
            this.numSuccessRequests.incrementAndGet();
        }
    }



    /**
     * Each line, blank ones included, becomes one address; any read error prints the stack trace
     * and ends the process with status 1.
     */
    protected void readFile() {
        try {            	
           ips = new ArrayList<String>();
           FileInputStream inFile = new FileInputStream(file);
           InputStreamReader ir = new InputStreamReader( inFile,"UTF-8");
           BufferedReader br = new BufferedReader( ir );
           String line = null;
           boolean eof = false;
           while (!eof) {
               line = br.readLine();
                if (line == null) {
                    eof = true;
                }
                else {
                    ips.add(line);
                    totalAddresses++;
                }           
           }
           // Clean up
           br.close();
           ir.close();
           inFile.close();
        } catch (IOException e) {
           e.printStackTrace();
           System.exit(1);
        }
    }

    /**
      * @param args command line arguments
      */
    public static void main( String[] args )  {
        int numThreads = 10;
        int numRuns = 1000;

        /*
            TODO: Log a message .. "Usage: java PerfTest <threads> <runs>"
         */
        String serverName = "geo-server.example";
        // The cases fall through: three arguments set the server, runs and threads; two set runs
        // and threads; one sets threads. Example: "20 500" gives 20 threads of 500 runs against
        // the default server. With more than three arguments, all defaults are kept.
        switch (args.length) {
            case 3:
                serverName = args[2];
            case 2:
                numRuns = Integer.parseInt(args[1]);
            case 1:
                numThreads = Integer.parseInt(args[0]);
                break;
            default:
                break;
        }
        System.out.println("Test: " + numThreads + " threads, " + numRuns + " runs/thread. Server = " + serverName);
        new NaGeoLookupPerfTest().runTest(serverName, numThreads, numRuns);
    }
}
