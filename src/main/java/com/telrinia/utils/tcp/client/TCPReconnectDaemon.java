/*
 * Repairs pooled client connections in an endless loop. It takes a stream off the pool's bad
 * queue, closes it and asks the pool to open a fresh socket for it; on success the pool puts the
 * stream on its good queue. A failed attempt re-queues the stream as bad and waits one second
 * before the next try.
 */
package com.telrinia.utils.tcp.client;

import org.apache.log4j.Logger;

/**
 * Reconnect daemon when connection to the server has been severed.
 *
 */
public class TCPReconnectDaemon {
    private static Logger log = Logger.getLogger(TCPReconnectDaemon.class);

    public void runDaemon() {
        TcpSocketConnectionPool.SocketStream bs;
        boolean bConnected = false;
        while(true){
            try{
                // Waits up to 50000 seconds for a bad stream and returns null on timeout, which
                // goes straight to the interrupt check.
                bs = TcpSocketConnectionPool.getInstance().getBadConnection();
                if(bs != null) {
                    bs.close();
                    log.debug("Attempting to restore connection to Server");
                    bConnected = TcpSocketConnectionPool.getInstance().addConnection(bs);
                    if(!bConnected){
                        TcpSocketConnectionPool.getInstance().setBadConnection(bs); //put it back in the bad connection pool for a re-try
                        Thread.sleep(1000); //minimize spinning reconnect attempts
                    }else{
                        log.debug("Connection restored.");
                    }
                }
                // This also sees an interrupt that createSocket restored after its retry sleep was
                // cut short.
                if (Thread.interrupted()) {
                    log.info("TCPReconnectDaemon interrupt received - stopping thread");
                    return;
                }
            }catch(InterruptedException ie){
                log.info("TCPReconnectDaemon interrupt received - stopping thread");
                return;
            } catch(Throwable t){
                // Other throwables are only logged, so the loop keeps running.
                log.error("Unexpected exception caught.", t);
            }
        }
    }
}
