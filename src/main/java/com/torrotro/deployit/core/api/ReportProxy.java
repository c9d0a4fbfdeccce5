package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.ConfigurationItemIds;
import com.torrotro.deployit.core.api.resteasy.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Reports on the archived tasks, as XML or, with Accept: text/csv (or the parameter X-Header-Accept=text/csv), as a
 * CSV attachment. Dates are "yyyy-MM-dd" or "yyyy-MM-dd'T'HH:mm:ss.SSSZ"; a filter type is "application" or
 * "environment", with the ids of the items to report on in the body.
 */
@Path("/reports")
@Produces({"application/xml", "text/csv"})
public interface ReportProxy {

    /** What is deployed on the environment as of the date. */
    @GET
    @Path("deploymentsForEnvironment")
    Response deploymentsForEnvironment(@QueryParam("environment") String environment, @QueryParam("date") Date begin,
            @HeaderParam("Accept") String mimeType);

    @GET
    @Path("tasksInDateRange")
    Response tasksInDateRange(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @HeaderParam("Accept") String mimeType);

    @POST
    @Path("deploymentsStateBreakdown")
    @Consumes({"application/xml"})
    Response deploymentsStateBreakdown(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin,
            @QueryParam("end") Date end, @HeaderParam("Accept") String mimeType, ConfigurationItemIds filterTypeCiIds);

    @GET
    @Path("deploymentsKeyIndicator")
    Response deploymentsKeyIndicator(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @HeaderParam("Accept") String mimeType);

    @POST
    @Path("deploymentsKeyIndicatorAggregated")
    @Consumes({"application/xml"})
    Response deploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin,
            @QueryParam("end") Date end, @HeaderParam("Accept") String mimeType, ConfigurationItemIds filterTypeCiIds);

    /** A dashboard widget (deploymentSuccess, deploymentDuration, deploymentTrend, deploymentTrendPercentile, top5SuccessfulDeployments, top5RetriedDeployments, top5LongestRunningDeployments). */
    @GET
    @Path("widgets/{widget}")
    Response getDashboardWidgetReport(@PathParam("widget") String widgetName, @QueryParam("begin") Date startDate, @QueryParam("end") Date endDate);
}
