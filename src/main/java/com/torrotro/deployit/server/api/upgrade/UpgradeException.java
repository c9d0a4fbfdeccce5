/*
 * Unchecked exception for a failed upgrade; the first constructor builds its message with
 * String.format, the second keeps a cause.
 */
package com.torrotro.deployit.server.api.upgrade;

@SuppressWarnings("serial")
public class UpgradeException extends RuntimeException {

    public UpgradeException(String messageFormat, Object... args) {
        super(String.format(messageFormat, args));
    }

    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
