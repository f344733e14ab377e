/*
 * Listens on one port and gives each accepted connection to a fixed-size thread pool as a
 * RequestProcessorThread. Each task is kept in a list so shutdown can close every connection.
 * accept wakes at least every serverTimeOut milliseconds, so the loop can notice interrupts and a
 * closed socket. A startup failure is stored rather than thrown, and can be read through
 * getStartupSuccess and getError.
 */
package com.telrinia.utils.tcp.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * This class creates the master listening server socket.
 * Incoming requests to this socket are spawned into threads
 * via the request processor class.
 *
 */
public class TcpServer {
    private Logger log = Logger.getLogger(TcpServer.class);
    private ServerSocket serverSocket = null;
    private ExecutorService pool = null;
    private int poolSize = 10;
    private int serverPort = 20444;
    private int serverTimeOut = 5000;
    /**
     * This field is static and set by every constructor, so the last TcpServer built decides its
     * value.
     */
    public static String queryHandlers = null;
    private ArrayList<RequestProcessorThread> rptAL = new ArrayList<RequestProcessorThread>();
    protected Exception startupError = null;

    public TcpServer(int pSize, int port, int timeout, String queryHandlers) {
        poolSize = pSize;
        serverPort = port;
        serverTimeOut = timeout;
        TcpServer.queryHandlers = queryHandlers;
        // Each task holds its thread for the whole life of its connection. With a pool of 10, an
        // eleventh connection waits in the executor's queue until one of the ten closes.
        pool = Executors.newFixedThreadPool(poolSize);
    }

    public void runServer(){
        if (!initializeSocket())
            return;
        while(true){
            try{
                if (serverSocket.isClosed()) {
                    log.info("Server port is closed. Stopping the server process");
                    return;
                }
                // A timed-out accept throws SocketTimeoutException, an IOException. The empty
                // catch swallows it, so the loop goes on to the interrupt check.
                Socket clientSocket = serverSocket.accept();
                log.debug("Request port is : "+ clientSocket.getPort());
                RequestProcessorThread rpt = new RequestProcessorThread(clientSocket);
                rptAL.add(rpt);
                pool.execute(rpt);
            }catch(IOException e){
            }catch (Throwable t){
                // Any other failure closes and reopens the listening socket on the same port. If
                // reopening fails, the server stops.
                log.debug("Unknown exception from socket", t);
                try{
                    serverSocket.close();
                    if (!initializeSocket())
                        return;
                }catch(IOException e){
                    log.error("Could not restart the server");
                    return;
                }
            }
            if (Thread.interrupted()){
                log.info("Server thread interrupt received - closing the socket");
                try{
                    serverSocket.close();
                }catch (IOException ioe){
                    //That's ok.
                }
                return;
            }
        }
    }

    private boolean initializeSocket() {
        boolean result = false;
        try{
            serverSocket = new ServerSocket(serverPort);
            // This timeout is what bounds each accept call in runServer.
            serverSocket.setSoTimeout(serverTimeOut);
            result = true;
        }catch(IOException e){
            log.error("Error opening server socket", e);
            startupError = e;
        }
        return result;
    }

    public void shutdown(){
        try {
            serverSocket.close();
            // shutdownNow interrupts the pool threads, but threads blocked on reads are freed only
            // by closeSocket closing their connections below.
            pool.shutdownNow();
            for (RequestProcessorThread r : rptAL) {
                r.closeSocket();
            }
        } catch (IOException e) {
            log.error("Error while shutting down server.", e);
        }
        //catch the interrupt thrown by sleep
        try {
            // This gives the accept loop up to one timeout period to see the closed socket and
            // return. An interrupt ends the wait early.
            Thread.sleep(serverTimeOut);
        } catch (InterruptedException e) {
            //ok. that's what we need.
        }
    }

    public boolean getStartupSuccess() {
        return startupError == null;
    }

    public Exception getError() {
        return startupError;
    }
}
