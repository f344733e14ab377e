package com.telrinia.utils.tcp.server;

import com.telrinia.utils.tcp.server.monitor.PerformanceMonitor;

import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Runnable that processes a single request received on a socket.
 * A default RequestProcessor is used unless another one is set
 * through setRequestHandler.
 */
public class RequestProcessorThread implements Runnable {
    private static Logger log = Logger.getLogger(RequestProcessorThread.class);

    RequestProcessor handler = new RequestProcessor();

    /**
     * The socket goes to the default handler only; a handler passed later to setRequestHandler
     * does not receive it.
     */
    public RequestProcessorThread(Socket socket) {
        handler.setRequest(socket);
    }

    public void run() {
        // setRequestHandler can replace the handler with null, so check before use.
        if (handler == null) {
            throw new RuntimeException("Set Handler to process Request.");
        }
        try {
            // Connection Accepted, increment count.
            PerformanceMonitor.getInstance().incrementActiveThreadCount();
            handler.readRequest();
        } catch (TCPServerException e) {
            log.error("Fatal error in processing request", e);
        }
    }

    public void setRequestHandler(RequestProcessor requestHandler) {
        handler = requestHandler;
    }

    public RequestProcessor getRequestHandler() {
        return handler;
    }

    public void closeSocket() {
        handler.close();
    }
}
