package com.torrotro.deployit.exception;

@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 404)
public class NotFoundException extends DeployitException {

    public NotFoundException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }
}
