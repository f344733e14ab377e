/*
 * Pairs a UDP socket with the server address it sends to, plus a to-be-closed flag. The pool and
 * queries use that flag to decide whether the wrapper goes back to the usable queue or to the
 * repair queue. The reconnect daemon later swaps in a new socket and address.
 */
package com.telrinia.utils.geo.netacuity.client;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class DataGramSocketWrapper {
	private DatagramSocket ds;
	private InetAddress address;
	
	/**
	 * Volatile because a query thread sets it while the pool may read it from another thread.
	 */
	private volatile boolean bToBeClosed = false;
	protected Logger log = Logger.getLogger(DataGramSocketWrapper.class);
	
	public DataGramSocketWrapper(DatagramSocket ds, InetAddress address){
		this.ds = ds;
		this.address = address;
	}
	
	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public boolean isBToBeClosed() {
		return bToBeClosed;
	}

	public void setBToBeClosed(boolean bToBeClosed) {
		this.bToBeClosed = bToBeClosed;
	}

	public DatagramSocket getDs() {
		return ds;
	}

	public void setDs(DatagramSocket ds) {
		this.ds = ds;
	}
	
	
	/**
	 * A wrapper with no socket yet is skipped, and close errors are only logged so that tearDown
	 * can carry on closing the rest.
	 */
	public void close(){
		if (ds != null){
			try{
				ds.close();
			} catch(Exception ignore){
				log.info("Error on closing the data gram socket");
			}
		}
	}
	
}
