/*
 * Serves one accepted client connection. readRequest reads serialized objects in a loop and passes
 * each QueryInputData to processRequest. processRequest picks a RequestHandler by the request's
 * QueryId and writes its response back on the same socket. Object streams are made lazily, once
 * per connection, and a failure to make one sets closed. A read or write error, an invalid request
 * or an interrupt closes the socket and ends the loop. setRequest must run first, because closed
 * starts true and blocks all processing until then.
 */
package com.telrinia.utils.tcp.server;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.tcp.server.domain.QueryId;
import com.telrinia.utils.tcp.server.domain.QueryInputData;
import com.telrinia.utils.tcp.server.domain.QueryResponseData;
import com.telrinia.utils.tcp.server.handlers.InvalidRequestException;
import com.telrinia.utils.tcp.server.handlers.RequestHandler;
import com.telrinia.utils.tcp.server.handlers.RequestHandlerCache;
import com.telrinia.utils.tcp.server.monitor.PerformanceMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * This class is stream handler when there is a new connection received
 * by the server socket. It reads incoming requests from the connection
 * and writes back the responses.
 *
 */
public class RequestProcessor {

    protected static Logger log = Logger.getLogger(RequestProcessor.class);

    public static final String TCP_CONNECTION = "TCN";

    protected Socket reqSocket = null;

    protected ObjectInputStream in = null;
    protected ObjectOutputStream out = null;
    protected boolean closed = true;

    protected QueryInputData input = null;
    protected QueryResponseData response = null;

    protected RequestHandlerCache handlers = new RequestHandlerCache();

    public RequestProcessor() {
    }

    public void setRequest(Socket s) {
        closed = false;

        reqSocket = s;

        // the receive size is small and if it grows
        // then we can just make it bigger.
        try {
            // These sizes mirror the client pool's sockets, which send with 4096 and receive with
            // 32768 bytes.
            reqSocket.setSendBufferSize(32768);
            reqSocket.setReceiveBufferSize(4096);
        } catch (SocketException e) {
            log.error("Exception on setting socket options", e);
        }
    }

    private ObjectInputStream getInputStream(){
        if (in == null) {
            try {
                in = new ObjectInputStream(new BufferedInputStream(reqSocket.getInputStream(), 4096));
                // Every object this stream reads is checked by the QueryInputData filter. A
                // rejected object makes readUnshared throw an IOException, which closes the
                // connection through the catch blocks below.
                in.setObjectInputFilter(QueryInputData.REQUEST_FILTER);
            } catch(IOException e) {
                // The caller gets null back, and readRequest treats null as a reason to close the
                // socket.
                closed = true;
            }
        }
        return in;
    }

    private ObjectOutputStream getOutputStream(){
        if (out == null) {
            try {
                out = new ObjectOutputStream(new BufferedOutputStream(reqSocket.getOutputStream(), 32768));
            } catch(IOException e) {
                closed = true;
            }
        }
        return out;
    }

    public void readRequest()throws TCPServerException {
        if (closed) return;
        Object obj;
        while(true){
            try {
                obj = null;
                in = getInputStream();
                if (in == null) {
                    log.debug("input stream is null - closing out the socket : " + reqSocket.getPort());
                    close();
                    return;
                }
                // This blocks until a whole object arrives. Objects that are not QueryInputData
                // are read and dropped with no reply.
                obj = in.readUnshared();
                log.debug("Request received on socket : " + reqSocket.getPort());
                if (obj != null) {
                    if(obj instanceof QueryInputData) {
                        input = (QueryInputData)obj;
                        log.debug("Going to process request : " + reqSocket.getPort());
                        processRequest(input);
                    }
                }

                // Interrupts are seen only between requests. A thread blocked in readUnshared is
                // released when its socket is closed, as closeSocket does, which makes the read
                // throw.
                if (Thread.interrupted()){
                    log.debug("Interrupt caught on request thread - closing socket and quitting thread : " + reqSocket.getPort());
                    close();
                    return;
                }
            } catch(SocketException e) {
                log.debug("Socket exception caught on request thread - quitting thread : " + reqSocket.getPort());
                close();
                return;
            } catch(IOException e) {
                log.debug("IOException caught on request thread - quitting thread : " + reqSocket.getPort());
                close();
                return;
            } catch (ClassNotFoundException e) {
                log.error("ClassNotFoundException caught", e);
                close();
                return;
            } catch (Throwable t){
                log.error("Unexpected exception caught on the socket", t);
                close();
                return;
            }
        }
    }

    @SuppressWarnings("unused")
    public void processRequest(QueryInputData input)throws TCPServerException {

        if(closed)return;
        if(input == null)return;

        QueryId id = input.getQueryId();
        if(id == null)return;

        // An unknown QueryId gets no reply, and the connection stays open for the next request.
        RequestHandler qh = handlers.get(id);
        if(qh == null)
            return;

        try {
            // An invalid request closes the whole connection, not just this request.
            response = qh.query(input);
        } catch (InvalidRequestException e) {
            log.error("Invalid request exception caught.", e);
            close();
            return;
        }

        try {
            getOutputStream().writeUnshared(response);
            getOutputStream().flush();
            // reset clears the stream's table of written objects. Later responses are then written
            // in full, and the table does not grow with each reply.
            getOutputStream().reset();
        } catch (IOException e) {
            log.error("Error writing response.", e);
            close();
        }
    }

    protected void close(){
        // This pairs with the increment in RequestProcessorThread.run.
        PerformanceMonitor.getInstance().decrementActiveThreadCount();
        FDUtils.close(reqSocket);
        // If a stream was never opened, these getters create it first and then it is closed.
        FDUtils.close(getInputStream());
        FDUtils.close(getOutputStream());
    }
}
