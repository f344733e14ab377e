package com.telrinia.utils.tcp.server;

/**
 * If there is any exception on the TCP server, this exceptions is thrown.
 *
 */
public class TCPServerException extends Exception {

    /**
     * The no-argument form supplies a default message, so getMessage() is never null for it.
     */
    public TCPServerException() {
        this("Fatal Error on server.");
    }

    public TCPServerException(String string) {
        super(string);
    }

    public TCPServerException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public TCPServerException(Throwable throwable) {
        super(throwable);
    }
}
