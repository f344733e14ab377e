package com.telrinia.utils.geo.netacuity.client;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This is the connection pool for the API. This pool is singleton and is
 * initialized at program startup.
 */
public class DatagramSocketConnectionPool {
	
	 
	    /* Logging stuff */

	    protected Logger log = Logger.getLogger(DatagramSocketConnectionPool.class);

	    /* End of Logging stuff */
	    
	    /**
	     * The size of the connection pool
	     */
	    private int poolSize = 100;
	    /**
	     * Receive timeout in milliseconds set on every socket; it bounds how long one query waits
	     * for a reply.
	     */
	    private static final int SOCKET_TIMEOUT = 500;
	    /**
	     * This feature list, the id and the address below are used only by the health-check query
	     * in testConnection.
	     */
	    private static final String NA_DB_FEATURES = "3,7";
	    private static final String TRANSID = "100";
	    private static final String TEST_IP = "203.0.113.130";
	    
        /*
        Thread-safe Collection -- "good" DatagramSocketWrappers only are kept in here
    */
        private LinkedBlockingQueue<DataGramSocketWrapper> goodConnPool = null;
        /*
            Thread-safe Collection -- "to-be-closed" DatagramSocketWrappers and
            all DatagramSocketWrappers are kept in here
         */
        private LinkedBlockingQueue<DataGramSocketWrapper> badConnPool = null;
        /*
            Instance of this singleton class
         */
        private static DatagramSocketConnectionPool _inst = null;
        /*
            The lookup server host
         */
        private String host = "localhost";
        /*
            The thread that has the daemon running that tries to re-connect at fixed interval
            and add to good connection pool
         */
        private Thread _reconnectThread = null;
        /*
            The daemon Runnable
         */
        private DSReconnectDaemon _daemon = null;

        /*
            All datagram sockets are kept in an Array List for easy tear down
         */
        //TODO: Use LinkedBlockingQueue
        private ArrayList<DataGramSocketWrapper> sockets = null;

    /*
        Private constructor
         */
        private DatagramSocketConnectionPool() {
        }

        /*
            Thread safe-singleton
         */
        public static DatagramSocketConnectionPool getInstance() {
            // The whole check runs under the class lock, so only one instance is ever created, and
            // every call takes the lock.
            synchronized(DatagramSocketConnectionPool.class) {
                if (_inst == null) {
                    _inst = new DatagramSocketConnectionPool();
                }
            }
            return _inst;
        }

        public void init(String ihost , int ipoolSize) {
            // Turn off caching in the VM
            Security.setProperty("networkaddress.cache.ttl" , "0");
            Security.setProperty("sun.net.inetaddr.ttl" , "0");

            // Both the security and the system property forms are set. They are process-wide and
            // affect every name lookup in the JVM.
            System.setProperty("sun.net.inetaddr.ttl" , "0");
            System.setProperty("networkaddress.cache.ttl" , "0");


            host = ihost;
            poolSize = ipoolSize;
            // New queues are created on each call; wrappers from an earlier init are no longer
            // tracked here.
            goodConnPool = new LinkedBlockingQueue<DataGramSocketWrapper>();
            badConnPool = new LinkedBlockingQueue<DataGramSocketWrapper>();
            sockets = new ArrayList<DataGramSocketWrapper>(poolSize);
            for (int i=0; i<poolSize; i++) {
                // Every wrapper starts without a socket in the bad queue. None is usable until
                // addConnection gives it a socket that passes the test.
                DataGramSocketWrapper ss = new DataGramSocketWrapper(null, null);
                badConnPool.add(ss);
                sockets.add(ss);
            } // for

            // Now create thread that attempts to reconnect them at fixed intervals
            _daemon = new DSReconnectDaemon();
            _reconnectThread = new Thread("DSReconnectDaemon") {
              public void run() {
                  _daemon.runDaemon();
              }
            };
            _reconnectThread.start();
        }

        /*
            Moves the connections that are currently active to the "to-be-closed" pool
         */
        public void reset() {
            // Connections already handed out are not affected; when freed, each goes to the queue
            // its flag selects.
            DataGramSocketWrapper ss;
            while ((ss = goodConnPool.poll()) != null) {
                badConnPool.add(ss);
            } // while
        }

        public void tearDown() {
            // Closes every socket created by init, including ones currently handed out.
            clearConnections();
            if (_reconnectThread != null) {
                _reconnectThread.interrupt();
            }
        }

        private void clearConnections() {
            if (sockets != null) {
                for (DataGramSocketWrapper connPool : sockets) {
                    try
                    {
                        connPool.close();
                    }
                    catch (Exception e)
                    {
                        // IOException is thrown here -- ignore since this can be tolerated
                        log.error("IOException on closing the the socket", e);
                    }
                } // for
                sockets.clear();
            }
        }

    /**
     * Get a connection from the connection pool, if no connections
     * are available then it will block for 9 secs, and then return null
     * if a connection is not available.
     * @return
     */
    public DataGramSocketWrapper getConnection() {
        DataGramSocketWrapper ss = null;
        try
        {
            // Keep polling till WE get a healthy (non to-be-closed) socket or null
            while((ss = goodConnPool.poll(9, TimeUnit.SECONDS)) != null && ss.isBToBeClosed()) {
                badConnPool.add(ss);
            }
        }
        catch (InterruptedException e)
        {
            // An interruption is treated as no connection available; the interrupt flag is not
            // restored.
            ss = null;
        }
        return ss;
    }
	
	/**
	 * Free a connection and return it back to the pool
	 * @param ss
	 */
	public void freeConnection(DataGramSocketWrapper ss) {
        // The flag decides the queue: flagged sockets go back for reconnection, and the others
        // become available again. ss must not be null.
        if (!ss.isBToBeClosed()) {
            goodConnPool.add(ss);
        }
        else {
            badConnPool.add(ss);
        }
	}

    public void setBadConnection(DataGramSocketWrapper ss) {
        badConnPool.add(ss);
    }
	
	/**
	 * Blocks till a "bad" connection is available and returns it
	 * to the calling party. If this never becomes available, we
	 * will block on this forever.
	 * NOTE: This sets the timeout to "50000" seconds which sshould
	 * never happen
	 * @return
	 */
    public DataGramSocketWrapper getBadConnection() throws InterruptedException{
        DataGramSocketWrapper ss = null;
		try{
            // 50000 seconds is about 13.9 hours. poll returns null once that passes, so callers
            // must handle null.
            ss = badConnPool.poll(50000, TimeUnit.SECONDS);
		}catch (InterruptedException e){
			throw e;
		}
		return ss;
	}
	
	/**
	 * Add a new connection to the pool. This is used by the re-connect 
	 * daemon to put a good new connection into the pool.
	 * @param ss
	 * @return
	 */
	public boolean addConnection(DataGramSocketWrapper ss) {
		// Returns false without queueing ss whenever resolution, socket creation or the test
		// fails; requeueing it is up to the caller.
		boolean bSuccess = false;
		
		// Just try to create a datagramSocket connection at this point
		DatagramSocket s = createSocket();

        //Resolve the hostname
        InetAddress address = null;
        try
        {
            // Resolved on every call because DNS caching is off, so a changed host address is
            // picked up on reconnect.
            address = InetAddress.getByName(host);
        }
        catch (UnknownHostException e)
        {
            // Ideally, this should never happen....
            log.error("Could not resolve the host name : " + host);
            // The socket was created before resolution, so it is closed here to avoid holding it.
            if (s != null) s.close();
            return false;
        }

		if (s != null && address != null) { // good new socket !!
			ss.setDs(s);
            ss.setAddress(address);
            if (testConnection(ss)) { // the server answers: the socket is good
                ss.setBToBeClosed(false);
                goodConnPool.add(ss);
                bSuccess = true;
            } else {
                ss.setBToBeClosed(true);
            }
		} 
		else {
			// could not make a new socket
            log.error("Could not create socket to host : " + host);
	       	bSuccess = false;	
		}		
		return bSuccess;
	}
	
    /*
        Sends a test query on the connection; true if the server answers it
     */
    private boolean testConnection(DataGramSocketWrapper dsw) {
        NaXMLQuery xmlQuery = new NaXMLQuery();
        // Always overwritten below; an IOException counts as a failed test.
        int retry = NaXMLQuery.SUCCESS_CODE;
        try {
            retry = xmlQuery.queryServer(dsw, TEST_IP, NA_DB_FEATURES, TRANSID);
        } catch (IOException e) {
            retry = NaXMLQuery.ABORT_CODE;
        }
        return (retry == NaXMLQuery.SUCCESS_CODE);
    }

	public boolean isEmpty() {
		return (goodConnPool.peek() == null);
	}

	public boolean hasBadConnections() {
		return (badConnPool.peek() != null);
	}
	
	/**
	 * Get back some info on the pool
	 * @return
	 */
    /*
        TODO: Check the use of getInfo and its integration
     */
	public HashMap<String, Integer> getInfo() {
        //TODO: This is a hack to get some information
        HashMap<String,Integer> resultMap = null;
        if (goodConnPool.peek() != null) {
            resultMap = new HashMap<String,Integer>();
            Iterator<DataGramSocketWrapper> sIter = goodConnPool.iterator();
            while (sIter.hasNext()) {
                DataGramSocketWrapper s = sIter.next();
                // getCanonicalHostName may do a reverse DNS lookup for each socket. Counts are
                // kept per resolved host name.
                String ipAddr = s.getAddress().getCanonicalHostName();
                if (resultMap.get(ipAddr) == null) {
                    resultMap.put(ipAddr, new Integer(1));
                }
                else {
                    Integer i = resultMap.get(ipAddr);
                    resultMap.put(ipAddr, ++i);
                }
            } // while iterator
        } // found good socket

        if (badConnPool.peek() != null) {
            if (resultMap == null) {
                resultMap = new HashMap<String,Integer>();
            }
            Iterator<DataGramSocketWrapper> sIter = badConnPool.iterator();
            while (sIter.hasNext()) {
                DataGramSocketWrapper s = sIter.next();
                // All bad wrappers share one key, since they may have no address yet. For example,
                // 3 good sockets to one host and 2 bad ones give {host=3, BAD-CONNECTION=2}; when
                // both queues are empty the result is null.
                String badConnection = "BAD-CONNECTION";
                if (resultMap.get(badConnection) == null) {
                    resultMap.put(badConnection, new Integer(1));
                }
                else {
                    Integer i = resultMap.get(badConnection);
                    resultMap.put(badConnection, ++i);
                }
            } // while iterator
        } // found bad socket

		return resultMap;
	}

    /*
            Create a Datagram Socket
     */
    private DatagramSocket createSocket() {
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            // Applies to receive, so a lost reply ends in SocketTimeoutException after 500 ms
            // instead of blocking.
            datagramSocket.setSoTimeout(DatagramSocketConnectionPool.SOCKET_TIMEOUT);
        } catch (SocketException e) {
            // A creation failure returns null, and addConnection treats null as a failed socket.
            log.info("Exception caught during creation of socket");
        }

        return datagramSocket;
    }

} // Class
