/*
 * Reports a failed import as an error that the annotation maps to HTTP status 400.
 */
package com.torrotro.deployit.service.importer;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 400)
public class ImporterException extends DeployitException {

    public ImporterException(String message) {
        // The message goes in as the argument of a "%s" format, so a percent sign in it stays
        // literal.
        super("%s", message);
    }

    public ImporterException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }
}
