/*
 * Checked exception a request handler throws when it cannot serve a request; the no-argument form
 * uses a fixed message.
 */
package com.telrinia.utils.tcp.server.handlers;

public class InvalidRequestException extends Exception {
    public InvalidRequestException() {
        this("Invalid Request.");
    }

    public InvalidRequestException(String string) {
        super(string);
    }

    public InvalidRequestException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public InvalidRequestException(Throwable throwable) {
        super(throwable);
    }


}
