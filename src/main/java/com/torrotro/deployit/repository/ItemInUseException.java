package com.torrotro.deployit.repository;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

/**
 * A configuration item cannot be deleted because another one still refers to it.
 */
@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 409)
public class ItemInUseException extends DeployitException {

    public ItemInUseException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }

    public ItemInUseException(Throwable cause, String messageFormat, Object... args) {
        super(cause, messageFormat, args);
    }
}
