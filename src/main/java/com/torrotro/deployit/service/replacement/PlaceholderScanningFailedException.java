/*
 * Wraps a runtime failure met while scanning a configuration item for placeholders, naming the
 * item and the cause's message, and maps it to HTTP status 400.
 */
package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 400)
public class PlaceholderScanningFailedException extends DeployitException {

    private PlaceholderScanningFailedException(Throwable cause, String ciId) {
        super(cause, "Could not scan %s for placeholders: %s", ciId, cause.getMessage());
    }

    /**
     * Always throws; since the constructor is private, this is the only way to raise the
     * exception.
     */
    public static void throwException(String ciId, RuntimeException cause) {
        throw new PlaceholderScanningFailedException(cause, ciId);
    }
}
