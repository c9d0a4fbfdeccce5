/*
 * An unchecked exception for I/O failures; each constructor hands its message and cause to
 * RuntimeException without formatting.
 */
package com.torrotro.deployit.exception;

@SuppressWarnings("serial")
public class RuntimeIOException extends RuntimeException {

    public RuntimeIOException(String message) {
        super(message);
    }

    public RuntimeIOException(Throwable cause) {
        super(cause);
    }

    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
