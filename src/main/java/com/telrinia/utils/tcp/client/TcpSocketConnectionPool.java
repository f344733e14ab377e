package com.telrinia.utils.tcp.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Maintains a pool of connections for the TCP server.  Abstracts the notion of a bad queue, adding and remove items from it, and
 * removing items from it.
 *
 */
public class TcpSocketConnectionPool {
    protected Logger log = Logger.getLogger(TcpSocketConnectionPool.class);
    /**
     * This is the size of the pool for this connection.
     * If this much data is coming on this socket, then
     * you really need multiple servers.
     */
    private int poolSize = 10;

    /**
     * The queue of good connections to the server
     */
    private LinkedBlockingQueue<SocketStream> goodConnPool = null;
    /**
     * The queue of bad connections to the server. If there are any connection in this pool, then the daemon will
     * attempt to reconnect
     */
    private LinkedBlockingQueue<SocketStream> badConnPool = null;

    /**
     * Shared instance handed out by getInstance. init must run on it before any other method,
     * because the pools and the sockets list stay null until then.
     */
    private static TcpSocketConnectionPool _inst = null;

    private String host = "localhost";
    private int port = 20444;
    private int numRetries = 3;

    private Thread _reconnectThread = null;
    private TCPReconnectDaemon _daemon = null;

    /**
     * The list of the sockets on this server
     */
    private ArrayList<SocketStream> sockets = null;

    /**
     * Counts the getConnection calls that found no good connection. It only feeds the warning text
     * and is never reset.
     */
    private AtomicInteger countEmptyPoolSize = new AtomicInteger();

    private TcpSocketConnectionPool() {
    }

    /**
     * The check and the creation both happen under the class lock, so only one instance is ever
     * built.
     */
    public static TcpSocketConnectionPool getInstance(){
        synchronized (TcpSocketConnectionPool.class){
            if (_inst == null){
                _inst = new TcpSocketConnectionPool();
            }
        }
        return _inst;
    }

    /**
     * Every stream starts in the bad pool with no socket, so getConnection finds nothing until
     * addConnection has succeeded for some of them. Each call builds new pools and starts another
     * reconnect thread.
     */
    public void init(String ihost, int iport, int ipoolSize, int inumRetries){
        // Initializes the DNS cache system to not cache anything.
        // The default time is forever.  However, we want something
        // lower so that in situations where we do DNS lookups
        // we do not use the cached information.
        java.security.Security.setProperty("networkaddress.cache.ttl" , "0");
        java.security.Security.setProperty("sun.net.inetaddr.ttl" , "0");
        System.setProperty("sun.net.inetaddr.ttl", "0");
        System.setProperty("networkaddress.cache.ttl", "0");
        host = ihost;
        port = iport;
        poolSize = ipoolSize;
        numRetries = inumRetries;
        goodConnPool = new LinkedBlockingQueue<SocketStream>();
        badConnPool = new LinkedBlockingQueue<SocketStream>();
        // This list holds every stream whichever pool it is in, so reset and clearConnections also
        // reach streams that are checked out.
        sockets = new ArrayList<SocketStream>(poolSize);
        for (int i = 0; i < poolSize; i++) {
            SocketStream ss = new SocketStream(null);
            sockets.add(ss);
            badConnPool.add(ss);
        }

        //Start up the daemon to attempt reconnects to the server.
        _daemon = new TCPReconnectDaemon();
        _reconnectThread = new Thread("TCPReconnectDaemon"){
            public void run(){
                _daemon.runDaemon();
            }
        };
        _reconnectThread.start();
    }

    /**
     * Streams checked out at this point keep working until they are freed; freeConnection then
     * sees the flag and sends them to the bad pool.
     */
    public void reset() {
        for (int i = 0; i < sockets.size(); i++) {
            sockets.get(i).setToBeClosed(true);
        }
        SocketStream ss = null;
        while((ss = goodConnPool.poll()) != null) {
            badConnPool.add(ss);
        }
    }

    /**
     * Shutdowns the connection pool resources and clears the pool
     */
    @SuppressWarnings("unused")
    public void tearDown(){
        // The sockets list is emptied here, so a later reset touches no streams.
        clearConnections();
        // Interrupt the daemon
        if (_reconnectThread != null){
            _reconnectThread.interrupt();
        }
    }

    /**
     * Clears the connections and closes the socket object
     */
    private void clearConnections() {
        if(this.sockets != null) {
            for(SocketStream connPool : this.sockets) {
                try {
                    // close also clears the to-be-closed flag.
                    connPool.close();
                } catch(Exception e) {
                    log.error("IOException on closing the the socket", e);
                }
            }
            this.sockets.clear();
        }
    }

    /**
     * Retrieves the connection from the good connections pool
     * @return The connection object used by the client (socket)
     */
    public SocketStream getConnection() {
        // The empty check is a separate peek, so the warning can fire even when a stream arrives
        // during the poll below.
        if (isEmpty())
            log.warn("NO CONNECTIONS IN POOL : " + countEmptyPoolSize.incrementAndGet());
        try {
            SocketStream ss;
            // Each poll waits up to 9 seconds. Flagged streams are moved to the bad pool before
            // polling again, so the total wait can be longer. Null comes back on timeout or
            // interrupt, and callers must handle it.
            while((ss = goodConnPool.poll(9, TimeUnit.SECONDS)) != null) {
                if(ss.isToBeClosed()) {
                    //We need to move this bad connection over to the pool of bad connections
                    badConnPool.add(ss);
                }else{
                    return ss;
                }
            }
        } catch (InterruptedException e) {
            return null;
        }
        return null;
    }

    /**
     * Frees the connection back to the connection pool
     * @param ss - The socket connection
     */
    public void freeConnection(SocketStream ss){
        // Only streams taken from getConnection should come back here. A stream flagged for
        // closing goes to the bad pool instead.
        if (!ss.isToBeClosed()){
            goodConnPool.add(ss);
        }else{
            //Set this socket in the pool of bad connections
            badConnPool.add(ss);
        }
    }

    /**
     * Sets the bad connection in the bad connection pool
     * @param ss
     */
    public void setBadConnection(SocketStream ss) {
        // Callers must not also free this stream, or it would sit in two queues.
        badConnPool.add(ss);
    }

    /**
     * Retrieves a bad socket from the pool.
     * @return The socket stream
     */
    public SocketStream getBadConnection() throws InterruptedException{
        SocketStream ss = null;
        try{
            // 50000 seconds is about 13.9 hours. Null comes back if nothing arrives by then.
            ss = badConnPool.poll(50000, TimeUnit.SECONDS);
            return ss;
        }catch(InterruptedException ie){
            throw ie;
        }
    }

    @SuppressWarnings("unused")
    public boolean addConnection(SocketStream ss){
        boolean bSuccess = false;
        Socket s = createSocket();
        if (s != null){
            ss.setSocket(s);
            ss.setToBeClosed(false);
            //add to good connection pool
            goodConnPool.add(ss);
            bSuccess = true;
        } else {
            log.error("Could not restore new connection to host : " + host + " at port : " + port);
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     *
     * @return True if there is not good connection in the good connection pool, otherwise false.
     */
    public boolean isEmpty(){
        return (goodConnPool.peek() == null);
    }

    /**
     *
     * @return True if there are connections in the bad connection pool,
     * otherwise false (if no bad connections)
     */
    public boolean hasBadConnections(){
        return (badConnPool.peek() != null);
    }


    /**
     * Returns a HashMap of server addresses and the frequency of their occurrence
     * @return returns the map of server strings and the frequency of their occurrence,
     * null if both the pools are empty
     */
    public HashMap<String, Integer> getInfo(){
        // Null when both pools are empty. Good streams are counted by server address and bad ones
        // under the single key BAD-CONNECTION. The queue iterators are weakly consistent, so
        // counts taken while other threads move streams are approximate.
        HashMap<String, Integer> resultMap = null;
        //get all the Socket Streams here
        if (goodConnPool.peek() != null){
            resultMap = new HashMap<String, Integer>();
            Iterator<SocketStream> sIter = goodConnPool.iterator();
            while (sIter.hasNext()){
                SocketStream s = sIter.next();
                // Every stream in the good pool got its socket from addConnection, so s is set
                // here.
                String ipAddr = s.getServerAddress();
                if(resultMap.get(ipAddr) == null) {
                    resultMap.put(ipAddr, new Integer(1));
                } else {
                    Integer i = resultMap.get(ipAddr);
                    resultMap.put(ipAddr, i + 1);
                }
            }
        }
        if (badConnPool.peek() != null){
            if (resultMap == null)
                resultMap = new HashMap<String, Integer>();
            Iterator<SocketStream> sIter = badConnPool.iterator();
            while (sIter.hasNext()){
                SocketStream s = sIter.next();
                String badConnection = "BAD-CONNECTION";
                if(resultMap.get(badConnection) == null) {
                    resultMap.put(badConnection, new Integer(1));
                } else {
                    Integer i = resultMap.get(badConnection);
                    resultMap.put(badConnection, i + 1);
                }
            }

        }
        return resultMap;
    }

    private Socket createSocket(){
        Socket s = null;
        // Makes up to numRetries attempts with a one second pause after each failure. With the
        // default of 3 that is about 3 seconds of sleeping before null is returned. A value of 0
        // or less gives null at once.
        for (int i = 0; i < numRetries; i++){
            try {
                // The TTL of 0 set in init makes each attempt resolve the host again.
                String serverIpAddress = InetAddress.getByName(host).getHostAddress(); //calls a round robin DNS request
                s = new Socket(serverIpAddress, port);
                // These sizes mirror the server side, which uses a 32768 byte send buffer and a
                // 4096 byte receive buffer.
                s.setSendBufferSize(4096);
                s.setReceiveBufferSize(32768);
            } catch(IOException e) {
                log.error("IOException on trying to connect to the server. Retrying request");
                try {
                    Thread.sleep(1000);
                }catch (InterruptedException ie){
                    // keep the interrupt for the caller (the reconnect daemon stops on it)
                    Thread.currentThread().interrupt();
                }
            }
            if (s != null) {
                try {
                    s.setKeepAlive(true);
                }catch (SocketException e){
                    log.error("Socket exception caught during keep alive setting");
                }
                break;
            }
        }
        return s;
    }

    /**
     * One pooled connection. Its object streams are created on first use and kept until close, so
     * every request on a socket shares them.
     */
    public class SocketStream {
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        /**
         * This field is marked as volatile so that varying threads can safely work in the reconnection process
         */
        volatile boolean bToBeClosed = false;
        public Socket s = null;
        public boolean isToBeClosed() {
            return bToBeClosed;
        }
        SocketStream(Socket socket) {
            s = socket;
        }
        public void setToBeClosed(boolean flag) {
            bToBeClosed = flag;
        }
        public ObjectOutputStream getOos() throws IOException {
            if (oos == null) {
                try {
                    oos = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream(), 4096));
                    // This is needed otherwise the other side is not unblocked
                    // when you open the stream.
                    oos.flush();
                    log.debug("Output stream opened for socket : " + s.getLocalPort() + " " + oos.toString());
                }catch (IOException e) {
                    log.error("Could not create the object out stream for the socket");
                    throw e;
                }
            }
            return oos;
        }
        /**
         * The ObjectInputStream constructor blocks until it has read the stream header from the
         * server. The server only opens its output stream when it writes its first response, so
         * send a request through getOos before calling this.
         */
        public ObjectInputStream getOis() throws IOException{
            if (ois == null) {
                try{
                    ois = new ObjectInputStream(new BufferedInputStream(s.getInputStream(), 32768));
                    log.debug("Input stream opened for socket : " + s.getLocalPort() + " " + ois.toString());
                }catch (IOException e) {
                    log.error("Could not create the object input stream for the socket");
                    throw e;
                }
            }
            return ois;
        }
        /**
         * Dropping both object streams makes the next socket given by setSocket get new ones.
         */
        public void close(){
            bToBeClosed = false; //<-- this is currently being called by the reconnect daemon, as such, the client will close on exception.
            oos = null;
            ois = null;
            if (s != null) {
                try {
                    s.close();
                } catch(IOException e) {
                    log.error("Could not Close the socket successfully");
                }
                s = null;
            }
        }
        @SuppressWarnings("unused")
        public String getServerAddress(){
            return s.getInetAddress().getHostAddress();
        }
        @SuppressWarnings("unused")
        public void setSocket(Socket s){
            this.s = s;
        }
    }

}
