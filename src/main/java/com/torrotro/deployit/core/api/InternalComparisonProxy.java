package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Comparison;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Compares configuration items with a reference item, for the CLI.
 */
@Path("/comparison")
@Produces({"application/xml"})
public interface InternalComparisonProxy {

    @GET
    Comparison compare(@QueryParam("reference") String referenceId, @QueryParam("id") List<String> ids);
}
