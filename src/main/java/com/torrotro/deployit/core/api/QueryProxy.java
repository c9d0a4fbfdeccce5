package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.ConfigurationItemIds;
import com.torrotro.deployit.core.api.dto.PropertyValue;
import com.torrotro.deployit.core.api.resteasy.Date;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Searches of the repository.
 */
@Path("/query")
@Produces({"application/xml"})
public interface QueryProxy {

    /**
     * The ids of the items of a type (its subtypes included) with the given property values ("name=value", a % makes
     * a pattern), under a parent and with a name (a % makes a pattern); a page counts from 0, 0 results per page
     * means the default, a negative number all.
     */
    @GET
    Response list(@QueryParam("typeName") String type,
            @QueryParam("archetype") boolean isArchetype,
            @QueryParam("page") long page,
            @QueryParam("resultsPerPage") long resultsPerPage,
            @QueryParam("property") List<PropertyValue> propertyValueList,
            @QueryParam("parent") String parentId,
            @QueryParam("namePattern") String namePattern);

    @POST
    @Path("read")
    @Consumes({"application/xml"})
    Response readMultiple(ConfigurationItemIds ids);

    /** The properties in which the items with the ids differ from the reference item. */
    @GET
    @Path("compare")
    Response compare(@QueryParam("reference") String reference, @QueryParam("id") List<String> ids);

    /** The ids of the items of a type last modified on or before a moment. */
    @GET
    @Path("search")
    Response search(@QueryParam("typeName") String type, @QueryParam("before") Date before);
}
