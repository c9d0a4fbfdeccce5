// Stand-in for the maker's remote-execution library (not obtainable): only the members the program calls, working on this machine.
package com.torrotro.overthere;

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
