/*
 * A DeployitException carrying a repository failure; the message passes through "%s", so percent
 * signs in it stay literal.
 */
package com.torrotro.deployit.jcr;

import com.torrotro.deployit.exception.DeployitException;

@SuppressWarnings("serial")
public class RuntimeRepositoryException extends DeployitException {

    public RuntimeRepositoryException(String message, Throwable cause) {
        super(cause, "%s", message);
    }
}
