/*
 * Repairs pooled UDP connections on a background thread. It repeatedly takes a wrapper from the
 * pool's bad queue, closes its old socket and asks the pool to attach a new socket and resolved
 * address. It puts the wrapper back and waits one second when that fails, and stops when
 * interrupted.
 */
package com.telrinia.utils.geo.netacuity.client;

import org.apache.log4j.Logger;

public class DSReconnectDaemon {
	private static Logger log = Logger.getLogger(DSReconnectDaemon.class);
	public void runDaemon(){
		while (true){
			try{
				// Blocks until a bad connection appears or the long poll times out and yields
				// null.
				DataGramSocketWrapper bs = DatagramSocketConnectionPool.getInstance().getBadConnection();
				if (bs != null){
					// The old socket is closed before addConnection replaces it, so a repaired
					// wrapper does not keep its previous socket open.
					bs.close();
					boolean bConnected = false;
					log.debug("Attempting to restore connection to Server");
					bConnected = DatagramSocketConnectionPool.getInstance().addConnection(bs);
					// The one-second pause keeps a failing host from being retried in a tight
					// loop.
					if (!bConnected){
						DatagramSocketConnectionPool.getInstance().setBadConnection(bs);
						Thread.sleep(1000);
					}else{
						log.debug("Connection restored.");
					}
				}
				// Interrupt checks at this point and in the catch let tearDown stop the loop
				// whether the thread is blocked or running.
				if (Thread.interrupted()){
					log.info("DSReconnectDaemon interrupt received - stopping thread");
					break;
				}
			} catch(InterruptedException e){
				log.info("DSReconnectDaemon interrupt received - stopping thread");
				break;
			} catch(Throwable t){
				log.error("Unexpected exception caught.", t);
			}
		}
	}
}
