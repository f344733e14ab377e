package com.telrinia.utils.geo.netacuity.client;

import org.apache.log4j.Logger;

/**
 * Daemon that indefinitely tries to restore bad connection.
 *
 */

public class DSReconnectDaemon {
	
	private static Logger log = Logger.getLogger(DSReconnectDaemon.class);
	private static String NA_DB_FEATURES = "3,7";
    private static final String TRANSID = "100";
    private static final String TEST_IP = "203.0.113.130";
	
	/*  
	 * Runs a daemon loop trying to restore connection to geo server.
	 * Indefinitely tries to repair the connection. Loops until 
	 * the thread is interrupted.
	 */
	public void runDaemon() {
		// Closes the old socket before reconnecting. A failed reconnect is requeued and followed
		// by a 500 ms pause, so an unreachable server is not retried in a tight loop. Any
		// Throwable other than an interrupt is logged and the loop goes on.
		while (true) {
			try {
				do {
					DataGramSocketWrapper bs = DatagramSocketConnectionPool.getInstance().getBadConnection();
					if (bs != null) {
	                    bs.close();
						log.debug("Attempting to restore connection to Server");
						boolean bConnected = DatagramSocketConnectionPool.getInstance().addConnection(bs);
						if(!bConnected) {
							DatagramSocketConnectionPool.getInstance().setBadConnection(bs);
							Thread.sleep(500);						
						} else {
							log.debug("Connection restored.");
						}
					}
				} while (!Thread.interrupted());
				log.info("DSReconnectDaemon interrupt received - stopping thread");
				break;
			} catch (InterruptedException e) {
				log.info("DSReconnectDaemon interrupt received - stopping thread");
				break;
			} catch (Throwable t) {
				log.error("Unexpected exception caught.", t);
			}
		}
	}
}
