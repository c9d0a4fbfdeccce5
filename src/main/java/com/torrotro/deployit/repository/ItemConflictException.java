package com.torrotro.deployit.repository;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

/**
 * A configuration item was changed in the repository since the copy being written was read.
 */
@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 409)
public class ItemConflictException extends DeployitException {

    public ItemConflictException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }
}
