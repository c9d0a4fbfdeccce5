package com.torrotro.deployit.repository;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

/**
 * A configuration item is created, moved or renamed to an id that is already taken.
 */
@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 409)
public class ItemAlreadyExistsException extends DeployitException {

    public ItemAlreadyExistsException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }
}
