package com.telrinia.utils.nio.server;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.nio.ChangeRequest;
import com.telrinia.utils.nio.NioSocketChannelWrapper;
import com.telrinia.utils.tcp.server.TCPServerException;
import com.telrinia.utils.tcp.server.handlers.RequestHandlerFactory;
import com.telrinia.utils.tcp.server.monitor.PerformanceMonitor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Single selector thread. Other threads never change interest ops directly: they queue a
 * ChangeRequest and wake the selector, and the change is applied at the top of the next pass on
 * this thread.
 */
public class NioServer implements Runnable {
  // The host:port combination to listen on
  private InetAddress hostAddress;
  private int port;

  private ServerSocketChannel serverChannel;

  private Selector selector;

  /**
   * Guarded by its own monitor. send() fills it from any thread, and the loop drains and clears it
   * once per pass.
   */
  private final List<ChangeRequest> pendingChanges = new LinkedList<ChangeRequest>();

  // Maps a client's channel to its channel wrapper
  private final Map<SocketChannel, NioSocketChannelWrapper> pendingData = new ConcurrentHashMap<SocketChannel, NioSocketChannelWrapper>();

  private static Logger log = Logger.getLogger(NioServer.class);

  private Thread serverListenThread = null;

  private ExecutorService workerThreadpool = null;


  public NioServer(InetAddress hostAddress, int port, int poolSize, String queryHandlers) throws IOException, TCPServerException {
    this.hostAddress = hostAddress;
    this.port = port;
    this.selector = this.initSelector();
    this.workerThreadpool = Executors.newFixedThreadPool(poolSize);

    RequestHandlerFactory.init(queryHandlers);

  }

  /**
   * May be called from worker threads. The wrapper is stored before the change is queued, so when
   * the channel turns writable, write() finds the output to send.
   */
  public void send(SocketChannel s, NioSocketChannelWrapper w) throws IOException  {
    pendingData.put(s, w);

    synchronized (pendingChanges) {
      // Indicate we want the interest ops set changed
      pendingChanges.add(new ChangeRequest(w, 2, SelectionKey.OP_WRITE));
    }

    // Finally, wake up our selecting thread so it can make the required changes
    this.selector.wakeup();
  }

  public void run() {
    while (true) {
      try {
        // Process any pending changes
        synchronized (this.pendingChanges) {
          Iterator changes = this.pendingChanges.iterator();
          while (changes.hasNext()) {
            ChangeRequest change = (ChangeRequest) changes.next();
            // Only type 2 is acted on; any other request is dropped by the clear() below.
            switch (change.type) {
              case 2:
                SelectionKey key = change.wrapper.channel.keyFor(this.selector);
                // A cancelled or unregistered key means the connection is gone, so its request is
                // discarded without error.
                if (key != null && key.isValid()) key.interestOps(change.ops);
            }
          }
          this.pendingChanges.clear();
        }

        // wait for something to happen
        selector.select();

        // Iterate over the set of keys for which events are available
        Iterator selectedKeys = this.selector.selectedKeys().iterator();
        while (selectedKeys.hasNext()) {
          SelectionKey key = (SelectionKey) selectedKeys.next();
          // The selector never empties its selected set by itself, so a key left in it would be
          // handled again on the next pass.
          selectedKeys.remove();

          if (!key.isValid())
          {
            continue;
          }

          // Check what event is available and deal with it
          if (key.isAcceptable()) {
            this.accept(key);
          } else if (key.isReadable()) {
            this.read(key);
          } else if (key.isWritable()) {
            this.write(key);
          }
        }

        // Checked only after select() returns; an interrupt also makes a blocked select() return.
        // interrupted() clears the flag.
        if (Thread.interrupted())
        {
          log.warn("Stopping NIO server process");
          return;
        }
      } catch (Exception e) {
        log.fatal("Exception caught in the NIO server process",  e);
      } catch (Throwable t) {
        log.fatal("Throwable caught in server listen thread",  t);
      }
    }
  }

  /**
   * In non-blocking mode accept() returns null when no connection is pending. The active count
   * raised here is lowered in read() when the connection fails.
   */
  private void accept(SelectionKey key) throws IOException {
    // For an accept to be pending the channel must be a server socket channel.
    ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

    // Accept the connection
    SocketChannel socketChannel = serverSocketChannel.accept();
    if (socketChannel != null) {
      log.debug("Opening request socket");
      PerformanceMonitor.getInstance().incrementActiveThreadCount();
      // Wrap the accepted socket in a new NioSocketChannelWrapper
      NioSocketChannelWrapper w = new NioSocketChannelWrapper(socketChannel);
      pendingData.put(socketChannel, w);
      // Must be non-blocking before register(), which otherwise throws
      // IllegalBlockingModeException.
      socketChannel.configureBlocking(false);

      // Register the new SocketChannel with our Selector, indicating
      // we'd like to be notified when there's data waiting to be read
      socketChannel.register(this.selector, SelectionKey.OP_READ);
    }
  }

  /**
   * Read bytes from socket into the input buffer. If it contains a full request,
   * kicks off a work process to handle the request.
   * @param key
   */
  private void read(SelectionKey key) throws IOException, TCPServerException {
    SocketChannel socketChannel = (SocketChannel) key.channel();

    NioSocketChannelWrapper w = pendingData.get(socketChannel);
    if (w != null) {
      try {
        boolean ret = w.getByteBufferInputStream().recv(socketChannel);
        if (ret) {
          // create a new worker for this request since we have data.
          NioRequestWorker worker = new NioRequestWorker();
          this.workerThreadpool.execute(worker);
          worker.processData(this, socketChannel, w);

          // Registering an already registered channel returns its existing key with the interest
          // set replaced, here back to OP_READ.
          socketChannel.register(this.selector, SelectionKey.OP_READ);
        }
      } catch (IOException e) {
        pendingData.remove(socketChannel);
        key.cancel();
        socketChannel.close();
        w.close();
        w = null;
        PerformanceMonitor.getInstance().decrementActiveThreadCount();
        log.debug("Closing request socket");
      }
    } else {
      // Wrap the accepted socket in a new NioSocketChannelWrapper
      w = new NioSocketChannelWrapper(socketChannel);
      pendingData.put(socketChannel, w);

      // Register so we can get more data
      socketChannel.register(this.selector, SelectionKey.OP_READ);
    }
  }

  /**
   * Write output buffer on the socket.
   * @param key
   */
  private void write(SelectionKey key) throws IOException {
    SocketChannel socketChannel = (SocketChannel) key.channel();

    NioSocketChannelWrapper w = pendingData.get(socketChannel);
    if (w != null) {
      // When send() returns false, OP_WRITE stays set, so the selector reports the channel
      // writable again and the rest is sent then.
      boolean ret = w.getByteBufferOutputStream().send(socketChannel);
      if (ret) {
        // good to go - set channel to read only.
        socketChannel.register(this.selector, SelectionKey.OP_READ);
      }
    } else {
      // Register so we can get more data
      socketChannel.register(this.selector, SelectionKey.OP_READ);
    }

  }

  /**
   * Binds during construction, so a failing bind makes the constructor throw IOException.
   */
  private Selector initSelector() throws IOException {
    // Create a new selector
    Selector socketSelector = SelectorProvider.provider().openSelector();

    // Create a new non-blocking server socket channel
    this.serverChannel = ServerSocketChannel.open();
    serverChannel.configureBlocking(false);

    // Bind the server socket to the specified address and port
    InetSocketAddress isa = new InetSocketAddress(this.hostAddress, this.port);
    serverChannel.socket().bind(isa);

    // Register the server socket channel, indicating an interest in
    // accepting new connections
    serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);

    return socketSelector;
  }


  public void startServer() {
    // kick off server
    serverListenThread = new Thread(this);
    serverListenThread.start();
    log.info("NIO Server Started");
  }

  /**
   * The listening channel is closed first, then the loop is interrupted. shutdownNow() interrupts
   * running workers and drops queued ones.
   */
  public void stopServer() {
    FDUtils.close(serverChannel);
    
    if (serverListenThread != null) {
      serverListenThread.interrupt();
    }
    this.workerThreadpool.shutdownNow();
    log.info("NIO Server Stopped");
  }
}
