/*
 * Keeps a fixed set of UDP socket wrappers for talking to one lookup host, split between a queue
 * of usable connections and a queue needing repair. init creates every wrapper without a socket
 * and places it in the bad queue, then starts the DSReconnectDaemon thread. That thread fills the
 * wrappers and moves them to the good queue. Queries borrow a wrapper with getConnection and
 * return it with freeConnection, which routes it by its to-be-closed flag.
 */
package com.telrinia.utils.geo.netacuity.client;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DatagramSocketConnectionPool {
	
	
	protected Logger log = Logger.getLogger(DatagramSocketConnectionPool.class);
	
	//the max # of connections - default pool size
	private int poolSize = 10;
	private static final int SOCKET_TIMEOUT = 1000;
	/**
	 * Thread-safe queues shared by query threads and the reconnect thread; a wrapper should sit in
	 * at most one of them at a time.
	 */
	private LinkedBlockingQueue<DataGramSocketWrapper>  goodConnPool = null;
	private LinkedBlockingQueue<DataGramSocketWrapper>  badConnPool = null;
	
	private static DatagramSocketConnectionPool _inst = null;
	
	private String host = "localhost";
	private Thread _reconnectThread = null;
	private DSReconnectDaemon _daemon = null;
	/**
	 * Records every wrapper ever created, whichever queue currently holds it, so clearConnections
	 * can close them all.
	 */
	private ArrayList<DataGramSocketWrapper> sockets = null;
	private DatagramSocketConnectionPool(){
	}
	
	public static DatagramSocketConnectionPool getInstance(){
		synchronized(DatagramSocketConnectionPool.class){
			if (_inst == null)
				_inst = new DatagramSocketConnectionPool();
		}
		return _inst;
	}
	
	
	/**
	 * Must run before any getConnection call, because both queues are null until this method
	 * creates them.
	 */
	public void init(String ihost, int ipoolSize){
		//setup to have very low TTL so that we can do DNS for the NA server
		Security.setProperty("networkaddress.cache.ttl", "0");
		Security.setProperty("sun.net.inetaddr.ttl", "0");
		System.setProperty("sun.net.inetaddr.ttl", "0");
		System.setProperty("networkaddress.cache.ttl", "0");
		host = ihost;
		poolSize = ipoolSize;
		
		// Fresh queues are created here, so a repeated init discards any wrappers held by a
		// previous call.
		goodConnPool = new LinkedBlockingQueue<DataGramSocketWrapper>();
		badConnPool = new LinkedBlockingQueue<DataGramSocketWrapper>();
		sockets = new ArrayList<DataGramSocketWrapper>(poolSize);
		// Wrappers start in the bad queue with no socket, so no lookup can succeed until the
		// daemon has opened at least one.
		for (int i = 0; i < poolSize; i++){
			DataGramSocketWrapper ss = new DataGramSocketWrapper(null,null);
			badConnPool.add(ss);
			sockets.add(ss);
		}
		_daemon = new DSReconnectDaemon();
		// The thread is not marked as a daemon thread, so it keeps running until tearDown
		// interrupts it.
		_reconnectThread = new Thread("DSReconnectDaemon"){
			@Override
			public void run(){
				_daemon.runDaemon();
			}
		};
		_reconnectThread.start();
	}
	
	/**
	 * Moves every idle good connection to the bad queue so the daemon will rebuild each with a new
	 * socket and a fresh host resolution.
	 */
	public void reset(){
		DataGramSocketWrapper ss;
		while ((ss = goodConnPool.poll()) != null){
			badConnPool.add(ss);
		}
	}
	
	/**
	 * Sockets are closed first, then the reconnect thread is interrupted so it stops picking up
	 * wrappers.
	 */
	public void tearDown(){
		clearConnections();
		if (_reconnectThread != null){
			_reconnectThread.interrupt();
		}
	}
	
	private void clearConnections(){
		if (sockets != null){
			for (DataGramSocketWrapper connPool : sockets){
				try{
					connPool.close();
				} catch(Exception e){
					log.error("IOException on closing the the socket",e);
				}
			}
			sockets.clear();
		}
	}
	
	/**
	 * Waits up to 9 seconds for a usable wrapper and returns null on timeout or interrupt.
	 * Wrappers flagged for closing are diverted to the bad queue, and the wait restarts for the
	 * next one.
	 */
	public DataGramSocketWrapper getConnection(){
		DataGramSocketWrapper ss = null;
		try{
			while (((ss = goodConnPool.poll(9,TimeUnit.SECONDS)) != null) && (ss.isBToBeClosed()) ){
				badConnPool.add(ss);
			}
		} catch(InterruptedException e){
			ss = null;
		}
		return ss;
	}
	
	/**
	 * The flag decides the queue, so a query marks a wrapper as failed before handing it back
	 * here.
	 */
	public void freeConnection(DataGramSocketWrapper ss) {
		if (!ss.isBToBeClosed()){
			goodConnPool.add(ss);
		}else{
			badConnPool.add(ss);
		}
	}
	
	public void setBadConnection(DataGramSocketWrapper ss){
		badConnPool.add(ss);
	}
	
	/**
	 * The interrupt is rethrown so the reconnect daemon can see it and stop.
	 */
	public DataGramSocketWrapper getBadConnection() throws InterruptedException{
		DataGramSocketWrapper ss = null;
		try{
			// The wait is 50000 seconds, so in practice this blocks until a bad connection
			// arrives.
			ss = badConnPool.poll(50000,TimeUnit.SECONDS);
		} catch(InterruptedException e){
			throw e;
		}
		return ss;
	}
	
	/**
	 * The host is resolved again on every call; together with the zero cache settings from init,
	 * this picks up DNS changes on each reconnect.
	 */
	public boolean addConnection(DataGramSocketWrapper ss){
		boolean bSuccess = false;
		DatagramSocket s = createSocket();
		InetAddress address = null;
		try {
			address = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			log.error("Could not resolve the host name : " + host);
			return false;
		}
		if (s != null && address != null){
			ss.setDs(s);
			ss.setAddress(address);
			ss.setBToBeClosed(false);
			goodConnPool.add(ss);
			bSuccess = true;
		}else{
			log.error("Could not create socket to host : " + host);
			bSuccess = false;
		}
		return bSuccess;
	}
	
	/**
	 * Both checks use peek, so they never block and never remove anything.
	 */
	public boolean isEmpty(){
		return goodConnPool.peek() == null;
	}
	
	public boolean hasBadConnections(){
		return badConnPool.peek() != null;
	}
	
	/**
	 * The 1000 ms receive timeout makes a lost reply raise an exception in NaXMLQuery.query
	 * instead of blocking forever; that query then flags the wrapper for repair.
	 */
	private DatagramSocket createSocket() {
		DatagramSocket datagramSocket = null;
		try {
			datagramSocket = new DatagramSocket();
			datagramSocket.setSoTimeout(SOCKET_TIMEOUT);
		} catch (SocketException e) {
			log.info("Exception caught during creation of socket");
		}
		return datagramSocket;
	}
}
