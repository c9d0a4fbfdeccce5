/*
 * Wraps the static JAX-RS Response builders; each method returns an unfinished ResponseBuilder, to
 * which callers may add an entity or headers before calling build().
 */
package com.torrotro.deployit.core.api.resteasy.http.tunnel;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

/**
 * Builders for the responses the REST resources answer with.
 */
public class ResponseFactory {

    public static ResponseBuilder status(int status) {
        return Response.status(status);
    }

    public static ResponseBuilder status(Response.Status status) {
        return Response.status(status);
    }

    public static ResponseBuilder ok() {
        return Response.ok();
    }

    public static ResponseBuilder ok(Object entity) {
        return Response.ok(entity);
    }

    /**
     * Status 201 is set directly together with the entity, so no location URI is needed, unlike
     * Response.created.
     */
    public static ResponseBuilder created(Object entity) {
        return Response.status(Response.Status.CREATED).entity(entity);
    }

    public static ResponseBuilder accepted() {
        return Response.status(Response.Status.ACCEPTED);
    }

    public static ResponseBuilder noContent() {
        return Response.noContent();
    }

    public static ResponseBuilder notModified() {
        return Response.notModified();
    }

    /**
     * Status 400 with the entity as body; DeploymentResource.validate sends back the marked
     * Deployment this way.
     */
    public static ResponseBuilder badRequest(Object entity) {
        return Response.status(Response.Status.BAD_REQUEST).entity(entity);
    }

    public static ResponseBuilder serverError() {
        return Response.serverError();
    }
}
