/*
 * Takes one queued connection event and deserializes a QueryInputData request from the
 * connection's input buffer. It sends the request to the handler registered for its query id,
 * serializes any response into the output buffer, and hands the connection back to the server for
 * writing. processData enqueues the event under the queue lock and calls notify, while run waits
 * on that lock until an event exists. run handles a single event and then returns.
 */
package com.telrinia.utils.nio.server;

import com.telrinia.utils.nio.NioSocketChannelWrapper;
import com.telrinia.utils.tcp.server.TCPServerException;
import com.telrinia.utils.tcp.server.domain.QueryId;
import com.telrinia.utils.tcp.server.domain.QueryInputData;
import com.telrinia.utils.tcp.server.domain.QueryResponseData;
import com.telrinia.utils.tcp.server.handlers.InvalidRequestException;
import com.telrinia.utils.tcp.server.handlers.RequestHandler;
import com.telrinia.utils.tcp.server.handlers.RequestHandlerCache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class NioRequestWorker implements Runnable {
  // List of pending data
  private final List<ServerDataEvent> queue = new LinkedList<ServerDataEvent>();
  private static Logger log = Logger.getLogger(NioRequestWorker.class);
  /**
   * Handler lookup by QueryId. Each worker creates its own cache instance.
   */
  protected RequestHandlerCache handlers = new RequestHandlerCache();

  public NioRequestWorker() {
  }

  public void processData( NioServer server, SocketChannel s, NioSocketChannelWrapper wrapper) throws TCPServerException {
    synchronized (queue) {
      queue.add(new ServerDataEvent(server, s, wrapper));
      queue.notify();
    }
  }

  public void run() {
    try {
      ServerDataEvent dataEvent;
      QueryResponseData response;

      synchronized (queue) {
        // The loop re-checks after spurious wakeups. An interrupt while waiting ends the worker
        // without sending anything back.
        while (queue.isEmpty()) {
          try {
            queue.wait();
          } catch (InterruptedException e) {
            log.warn("Interrupt received - Server worker thread stopped");
            return;
          }
        }
        dataEvent = queue.remove(0);
        response = null;
      }

      try {
        ObjectInputStream ois = new ObjectInputStream(dataEvent.wrapper.getByteBufferInputStream());
        // The filter is set before readObject, so only classes admitted by
        // QueryInputData.REQUEST_FILTER are deserialized.
        ois.setObjectInputFilter(QueryInputData.REQUEST_FILTER);
        QueryInputData request = (QueryInputData) ois.readObject();

        response = processRequest(request);
      } catch (IOException e) {
        log.error(e);
      } catch (ClassNotFoundException e) {
        log.error(e);
      }

      // When deserialization fails or no handler answers, response stays null and nothing is
      // written. The connection is still handed back to the server afterwards.
      if (response != null) {
        try {
          ObjectOutputStream oos = new ObjectOutputStream(dataEvent.wrapper.getByteBufferOutputStream());
          oos.writeObject(response);
          oos.flush();
        } catch (IOException e) {
          log.error(e);
        }
      }

      // Return to sender.
      dataEvent.server.send(dataEvent.s, dataEvent.wrapper);

      if (Thread.interrupted()) {
        log.warn("Thread interrupted - Server worker thread stopped");
        return;
      }

    } catch (Exception t) {
      log.error("Unexpected exception caught, aborting worker thread", t);
      return;
    } catch (Throwable t) {
      log.error("Unexpected throwable caught, aborting worker thread", t);
      return;
    }
  }

  /**
   * Returns null for a null input, a null query id, an id with no registered handler, or an
   * InvalidRequestException from the handler. Any other exception from the lookup or the handler
   * propagates to the caller.
   */
  public QueryResponseData processRequest(QueryInputData input) throws TCPServerException {
    QueryResponseData result = null;
    RequestHandler qh=null;
    if (input==null) return result;
    QueryId id = input.getQueryId();
    // todo: return an error value like 'unknown query'
    if (id==null) return result;
    qh = handlers.get(id);
    if (qh==null) return result;
    try {
      result=qh.query(input);
    }
    catch (InvalidRequestException ire)
    {
      log.error("Invalid request exception caught.",ire);
      return null;
    }
    return result;
  }
}
