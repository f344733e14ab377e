/*
 * Keeps a fixed set of UDP socket wrappers for a geo lookup server in two queues: one of tested,
 * usable wrappers and one of wrappers waiting for repair. init puts empty wrappers into the bad
 * queue and starts a DSReconnectDaemon thread. That thread takes a wrapper from the bad queue,
 * closes it, and calls addConnection to open, resolve and probe a fresh socket, which moves to the
 * good queue if the probe succeeds. Callers borrow a wrapper with getConnection and hand it back
 * with freeConnection, which routes it by its to-be-closed flag. reset and tearDown reach every
 * wrapper through the sockets list, whichever queue it is in.
 */
package com.telrinia.utils.geo.netacuity.client;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DatagramSocketConnectionPool {

    protected Logger log = Logger.getLogger(DatagramSocketConnectionPool.class);
	private int poolSize = 100;
	private static final int SOCKET_TIMEOUT = 20;
	private LinkedBlockingQueue<DataGramSocketWrapper> goodConnPool = null;
	private LinkedBlockingQueue<DataGramSocketWrapper> badConnPool = null;
	private static DatagramSocketConnectionPool _inst = null;
	private String host = "localhost";
	private Thread _reconnectThread = null;
	private DSReconnectDaemon _daemon = null;
	/**
	 * Holds every wrapper created by init, whether queued or on loan, so reset and
	 * clearConnections can reach them all.
	 */
	private ArrayList<DataGramSocketWrapper> sockets = null;
    // The netacuity feature code to test whether the db is upto date or not
    private static String NA_DB_FEATURES = "3,7";
    private static final String TRANSID = "100";
    private static final String TEST_IP = "203.0.113.130";

    private DatagramSocketConnectionPool() {
	}

	public static DatagramSocketConnectionPool getInstance() {
		synchronized (DatagramSocketConnectionPool.class) {
			if (_inst == null)
				_inst = new DatagramSocketConnectionPool();
		}
		return _inst;
	}
	
	public void init(String ihost, int ipoolSize) {
		//IMPORTANT: BY DISABLING CACHING FOR THE JVM, WE ENSURE THAT DNS 
		//LOOKUP FOR HOSTS ALWAYS RESOLVES TO FRESH IP. THE SERVER HOST NAME 
		//CAN RESOLVE TO DIFFERENT BOXES OVER TIME.
		Security.setProperty("networkaddress.cache.ttl", "0");
		Security.setProperty("sun.net.inetaddr.ttl", "0");
		System.setProperty("sun.net.inetaddr.ttl", "0");
		System.setProperty("networkaddress.cache.ttl", "0");
		host = ihost;
		poolSize = ipoolSize;
		goodConnPool = new LinkedBlockingQueue<DataGramSocketWrapper>();
		badConnPool = new LinkedBlockingQueue<DataGramSocketWrapper>();
		sockets = new ArrayList<DataGramSocketWrapper>(poolSize);
		
		// Each wrapper starts with no socket or address and goes only to the bad queue, so no
		// connection is usable until the daemon has repaired it.
		for (int i = 0; i < poolSize; ++i) {
			DataGramSocketWrapper ss = new DataGramSocketWrapper(null,null);
			badConnPool.add(ss);
			sockets.add(ss);
		}
		
		//start a new retry thread
		_daemon = new DSReconnectDaemon();
		_reconnectThread = new Thread("DSReconnectDaemon") {
			public void run() {
				_daemon.runDaemon();
			}
		};
		_reconnectThread.start();
		
		try {
			// Gives the daemon five seconds to open and probe wrappers before init returns; an
			// interrupt just ends the wait early.
			Thread.sleep(5000);
		} catch (InterruptedException _e) {
		}		
	}
	
	
	/**
	 * Flags every wrapper, including those on loan, so none is reused. It then moves all idle good
	 * wrappers to the bad queue, where the daemon reopens them against a fresh DNS lookup.
	 */
	public void reset() {
		Iterator<DataGramSocketWrapper> connIter = sockets.iterator();
		while (connIter.hasNext()) {
			DataGramSocketWrapper connPool = connIter.next();
			connPool.setBToBeClosed(true);
		}
		
		DataGramSocketWrapper ss;
		
		while ((ss = goodConnPool.poll()) != null) badConnPool.add(ss);
	}
	
	
	/**
	 * Closes the sockets first, then interrupts the daemon, which stops either when its blocking
	 * poll throws InterruptedException or when its loop sees the interrupt flag.
	 */
	public void tearDown() {
		clearConnections();
		
		if (_reconnectThread != null) _reconnectThread.interrupt();
	}
	
	
	private void clearConnections() {
		if (sockets != null) {
			Iterator<DataGramSocketWrapper> connIter = sockets.iterator();
			while (connIter.hasNext()) {
				DataGramSocketWrapper connPool = connIter.next();
				try {
					connPool.close();
                } catch (Exception e) {
                    log.error("IOException on closing the the socket", e);
                }
			}
			sockets.clear();
		}
	}
	
	
	/**
	 * Sends each flagged wrapper to the bad queue and returns the first unflagged one, or null
	 * once the good queue is empty; it never blocks.
	 */
	public DataGramSocketWrapper getConnection() {
		DataGramSocketWrapper ss = null;
		while ((ss = goodConnPool.poll()) != null) {
			if (ss.isBToBeClosed()) badConnPool.add(ss);
			else break;
		}
		return ss;
	}

    /**
     * A wrapper flagged during use, for example by NaXMLQuery.query after a failed exchange, goes
     * to the bad queue instead of back into circulation.
     */
    public void freeConnection(DataGramSocketWrapper ss) {
            if (!ss.isBToBeClosed()) {
                goodConnPool.add(ss);
            } else {
                badConnPool.add(ss);
            }
    }
	
	public void setBadConnection(DataGramSocketWrapper ss) {
		badConnPool.add(ss);
	}
	
	
	/**
	 * Waits up to 50000 seconds for a bad wrapper and returns null if the wait runs out; the
	 * daemon simply loops again on null.
	 */
	public DataGramSocketWrapper getBadConnection() throws InterruptedException {
		DataGramSocketWrapper ss = null;
		try { ss = badConnPool.poll(50000,TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw e;
		}
		return ss;
	}
	
	
	/**
	 * Opens a new socket and resolves host afresh on every call, and closes the new socket if the
	 * lookup fails. A wrapper goes to the good queue only when it answers the probe; otherwise it
	 * is flagged and false is returned, and DSReconnectDaemon then puts it back in the bad queue
	 * and sleeps 500 ms.
	 */
	public boolean addConnection(DataGramSocketWrapper ss) {
		DatagramSocket s = createSocket();
        InetAddress address = null;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException exp) {
            log.error("Could not resolve the host name : " + this.host);
            if (s != null) s.close();
            return (false);
        }

        boolean bSuccess = false;

        if (s != null && address != null) {
            ss.setDs(s);
            ss.setAddress(address);
            if (testConnection(ss)) {
                goodConnPool.add(ss);
                ss.setBToBeClosed(false);
                bSuccess = true;
            } else {
                ss.setBToBeClosed(true);
            }
		} else {
			log.error("Could not create socket to host : " + host);
		}
        return bSuccess;
	}
	
	
	public boolean isEmpty() {
		return goodConnPool.peek() == null;
	}
	
	
	public boolean hasBadConnections() {
		return badConnPool.peek() != null;
	}
    /**
     * Treats only a complete, in-order reply as healthy; any IOException, including a socket
     * timeout, counts as failure.
     */
    private boolean testConnection(DataGramSocketWrapper dsw) {
        NaXMLQuery xmlQuery = new NaXMLQuery();
        int retry = NaXMLQuery.SUCCESS_CODE;
        try {
            retry = xmlQuery.queryServer(dsw, TEST_IP, NA_DB_FEATURES, TRANSID);
        } catch (IOException e) {
            retry = NaXMLQuery.ABORT_CODE;
        }
        return (retry == NaXMLQuery.SUCCESS_CODE);
    }
    /**
     * Counts idle good wrappers by the canonical host name of their address, and all bad wrappers
     * under one BAD-CONNECTION key; wrappers on loan are not counted. For example, three good
     * wrappers on one host and two bad ones give {host=3, BAD-CONNECTION=2}, and null comes back
     * when both queues are empty.
     */
    public HashMap<String,Integer> getInfo() {
        HashMap<String,Integer> resultMap = null;
        if (goodConnPool.peek() != null) {
            resultMap = new HashMap<String,Integer>();
            Iterator<DataGramSocketWrapper> sIter = goodConnPool.iterator();
            while (sIter.hasNext()) {
                DataGramSocketWrapper s = sIter.next();
                String  ipAddr = s. getAddress().getCanonicalHostName();
                if (resultMap.get(ipAddr) == null) {
                    resultMap.put(ipAddr,new Integer(1));
                } else {
                    Integer i = resultMap.get(ipAddr);
                    resultMap.put(ipAddr,i + 1);
                }

            }
        }
        if (badConnPool.peek()!= null) {
            if (resultMap == null) {
                resultMap = new HashMap<String,Integer>();
            }
            Iterator<DataGramSocketWrapper> sIter = badConnPool.iterator();
            while (sIter.hasNext()) {
                DataGramSocketWrapper s = sIter.next();
                String  badConnection = "BAD-CONNECTION";
                if (resultMap.get(badConnection) == null) {
                    resultMap.put(badConnection,new Integer(1));
                } else {
                    Integer i = resultMap.get(badConnection);
                    resultMap.put(badConnection,i + 1);
                }

            }
        }
        return (resultMap);
    }

    private java.net.DatagramSocket createSocket() {
        java.net.DatagramSocket datagramSocket = null;

        try {
            datagramSocket = new java.net.DatagramSocket();
            // With this 20 ms read timeout, receive throws SocketTimeoutException quickly, and
            // NaXMLQuery.query turns that into RETRY_CODE.
            datagramSocket.setSoTimeout(SOCKET_TIMEOUT);
        } catch (java.net.SocketException _exp) {
            log.info("Exception caught during creation of socket");
        }
        return datagramSocket;
    }

}
