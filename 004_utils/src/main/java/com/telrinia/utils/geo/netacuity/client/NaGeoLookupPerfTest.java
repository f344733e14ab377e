/*
 * Load-tests geo lookups made through the GeoIPLookup singleton. It reads a list of IP addresses
 * from a file, starts one thread per worker, and has each thread time a series of lookups of
 * randomly chosen addresses. Each thread stores its per-request durations, in nanoseconds, in its
 * own row of timings. After all threads join, it logs the minimum, maximum and average latency,
 * the total wall time, the throughput and the failure count from a shared atomic counter. The
 * entry point that takes a server name first initializes GeoIPLookup in netacuity mode and tears
 * it down afterwards.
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

public class NaGeoLookupPerfTest {
    protected static String host = "perf-host.example";
    protected String file = "/tmp/ips.txt";
    private static Logger log = Logger.getLogger(NaGeoLookupPerfTest.class);
    private AtomicInteger numFailedRequests = new AtomicInteger();
    private AtomicInteger numSuccessRequests = new AtomicInteger();
    protected List<String> ips = null;
    protected ArrayList<Thread> threads = new ArrayList<Thread>();
    protected long[][] timings = null;
    public void runTest(String iserver,int numThreads,int runs) {
        initGeoLookupNA(iserver);
        host = iserver;
        runTest(numThreads,runs);
        GeoIPLookup.getInstance().tearDown();
    }
    /**
     * Sets netacuity mode with a 100-connection pool against the given server; unlike the maxmind
     * variant, a failed initialization stops the test with a RuntimeException.
     */
    private void initGeoLookupNA(String iserver) {
        Properties newProps = new Properties();
        newProps.put("GeoIPMode", "netacuity");
        newProps.put("NaGeoLookupServerHost",iserver);
        newProps.put("NaGeoLookupServerConnPoolSize","100");
        try {
            GeoIPLookup.initialize(newProps);
        } catch (GeoLookupException e) {
            log.info("Initialization failed");
            throw new RuntimeException("Initialized failed");
        }
    }
    private void initGeoLookupMM(String iserver) {
        Properties newProps = new Properties();
        newProps.put("GeoIPMode", "maxmind");
        try {
            GeoIPLookup.initialize(newProps);
        } catch (GeoLookupException e) {
            log.info("Initialization failed");
        }
    }
    public void runTest(int numThreads,int runs) {
        readFile();
        long startTime = Calendar.getInstance().getTimeInMillis();
        // Each thread later replaces its row with the array returned by runTest(int), so these
        // preallocated rows matter only until then.
        timings = new long[numThreads][];
        final int totalRuns = runs;
        for (int k = 0; k < numThreads;k++) {
            timings[k] = new long[runs];
            final int index = k;
            Thread t = new Thread("Test " + k) {
                public void run() {
                    timings[index]  = runTest(totalRuns);
                }
            };
            threads.add(t);
            t.start();
        }
        // Waits for every worker so that all rows are filled before the statistics are read.
        for (int k = 0; k < numThreads; k++) {
            try {
                threads.get(k).join();
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
        long minTime = Long.MAX_VALUE;
        long maxTime = -1;
        long totalTime = 0;
        for (int i = 0; i < numThreads; i++) {
            for (int j = 0; j < runs; j++) {
                // Zero entries, which are left when a worker's loop ended early, are excluded from
                // the minimum and maximum but still count in the total and in the average's
                // divisor.
                if ((minTime > timings[i][j]) && (timings[i][j] > 0)) {
                    minTime = timings[i][j];
                }
                if ((maxTime < timings[i][j]) && (timings[i][j] > 0)) {
                    maxTime = timings[i][j];
                }
                totalTime += timings[i][j];
            }
        }
        long stopTime = Calendar.getInstance().getTimeInMillis();

        // Timings are in nanoseconds, so dividing by 1000000 gives whole milliseconds; for
        // example, 3500000 ns logs as 3 millis.
        log.info("Minimum Time for a request: " + minTime/1000000 + " millis");
        log.info("Maximum Time for a request: " + maxTime/1000000 + " millis");
        log.info("Average Time for a request: " + (totalTime)/(numThreads * runs)/1000000 + " millis");
        log.info("Total time: " + (stopTime - startTime) + " millis");
        log.info("Average time: " + (stopTime - startTime)/(numThreads * runs) + " millis");
        log.info("Total Requests: " + numThreads * runs);
        // Throughput uses whole elapsed seconds and is skipped below one second to avoid dividing
        // by zero; for example, 5000 requests in 2600 ms log 5000/2 = 2500 per second.
        if (((stopTime - startTime)/1000) > 0) {
            log.info("Requests per sec: " + (numThreads * runs)/((stopTime - startTime)/1000));
        }

        log.info("Total FAILED Requests " + numFailedRequests.get());
    }
    public long[] runTest(int runs) {
        long[] retVal = new long[runs];
        try {
           r = new Random(Calendar.getInstance().getTimeInMillis());
            long startTime = -1;
            long endTime = -1;
            // If any call throws IOException, the remaining entries in retVal stay zero.
            sendRequest(); // dont include initial connection establishment time 
            for (int i = 0; i < runs; i++) {
                 startTime = System.nanoTime();
                 sendRequest();
                 endTime = System.nanoTime();
                 retVal[i] = (endTime - startTime);
            }
        }catch (IOException e) {
             e.printStackTrace();
        }
        return retVal;
    }
    Random r = null;
    int totalAddresses = 0;
    protected void sendRequest() throws IOException {
        String s = null;
        // The remainder lies strictly between -totalAddresses and totalAddresses, so its absolute
        // value is a valid index; for example, -7 % 5 = -2 gives index 2.
        int index = Math.abs(r.nextInt()%totalAddresses);
        s = ips.get(index);
        HashMap<String,String> result = null;
        try {
            result = GeoIPLookup.getInstance().doLookup(s);
        } catch (GeoLookupException e) {
           e.printStackTrace();
        }
        // A lookup that threw GeoLookupException also arrives here with a null result and is
        // counted as failed.
        if (result == null) {
            log.info("Lookup failed. No result for id : " + s);
            numFailedRequests.incrementAndGet();
        } else {

            numSuccessRequests.incrementAndGet();
        }
    }
    /**
     * Adds each line of the file, unchanged, as one address and increments totalAddresses; any
     * read error ends the process with status 1.
     */
    protected  void readFile() {

                FileInputStream inFile;
                BufferedReader br;
                InputStreamReader ir;
        try {
                ips = new ArrayList<String>();
                inFile = new FileInputStream(file);
                ir = new InputStreamReader(inFile, "UTF-8");
                br = new BufferedReader(ir);
                String line = null;
                boolean eof = false;
                while (!eof) {
                    line = br.readLine();
                    if (line != null) {
                                ips.add(line);
                                totalAddresses++;
                    } else {
                        eof = true;
                    }
                }
                br.close();
                ir.close();
                inFile.close();
        } catch (IOException _exp) {
                _exp.printStackTrace();
                System.exit(1);
        }
    }
    public static void main(String[] args) {
        int numThreads = 5;
        int numRuns = 1000;
        String serverName = "geo-server.example";
        // Deliberate fall-through: three arguments set the server, runs and threads; two set runs
        // and threads; one sets only threads; otherwise the defaults of 5 threads and 1000 runs
        // apply.
        switch(args.length) {
            case 3:
                serverName = args[2]; // fall through
            case 2:
                numRuns = Integer.parseInt(args[1]);
            case 1:
                numThreads = Integer.parseInt(args[0]);
        }
        log.info("Test: " + numThreads + " threads, " + numRuns + " runs/thread. Server = " + serverName);
        new NaGeoLookupPerfTest().runTest(serverName,numThreads,numRuns);
    }
}
