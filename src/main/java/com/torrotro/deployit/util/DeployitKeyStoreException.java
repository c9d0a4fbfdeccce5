/*
 * An unchecked exception for key store and cipher failures, built from a cause or a message.
 */
package com.torrotro.deployit.util;

@SuppressWarnings("serial")
public class DeployitKeyStoreException extends RuntimeException {

    public DeployitKeyStoreException(Throwable cause) {
        super(cause);
    }

    public DeployitKeyStoreException(String message) {
        super(message);
    }
}
