/*
 * Wraps one accepted socket in a new RequestProcessor as a task for the server's executor. run
 * counts the thread as active and then blocks in readRequest until the connection ends.
 * closeSocket lets the server close the connection from another thread.
 */
package com.telrinia.utils.tcp.server;

import com.telrinia.utils.tcp.server.monitor.PerformanceMonitor;

import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * This class spawns a request handler for each incoming request using
 * the ExecutorService pool.
 *
 */
public class RequestProcessorThread implements Runnable{

    private static Logger log = Logger.getLogger(RequestProcessorThread.class);

    RequestProcessor h = new RequestProcessor();

    public RequestProcessorThread(Socket d) {
        h.setRequest(d);
    }

    public void run() {
        // h can be null only after setRequestHandler(null).
        if(h == null){
            throw new RuntimeException("Set Handler to process Request.");
        }else{
            try{
                PerformanceMonitor.getInstance().incrementActiveThreadCount();
                h.readRequest();
            }catch(TCPServerException e){
                log.error("Fatal error in processing request", e);
            }
        }
    }

    public void setRequestHandler(RequestProcessor rh) {
        h = rh;
    }

    public RequestProcessor getRequestHandler()
    {
        return h;
    }

    public void closeSocket() {
        h.close();
    }
}
