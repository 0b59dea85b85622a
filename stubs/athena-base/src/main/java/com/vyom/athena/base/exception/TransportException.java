// Stand-in for the athena base library, which can't be had here.
package com.vyom.athena.base.exception;

public class TransportException extends Exception {

    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
