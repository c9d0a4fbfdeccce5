/*
 * Serves deployment and task reports over REST by checking the request parameters, building a
 * report object around the shared task archive and wrapping the result with ResponseFactory.ok.
 * Each report method also builds a download file name from its inputs, with days written as
 * eight-digit year-month-day. It passes that name to createResponse, which attaches it as a
 * Content-Disposition header only when CSV is requested. Filter types and widget names arrive as
 * strings and are matched against enum constants after upper-casing, so callers may send them in
 * any case.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Enums;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.ReportProxy;
import com.torrotro.deployit.core.api.dto.ConfigurationItemIds;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.api.reports.AggregatedDeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsForEnvironmentReport;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsStateBreakdownReport;
import com.torrotro.deployit.core.rest.api.reports.ReportFilterType;
import com.torrotro.deployit.core.rest.api.reports.TasksInDateRangeReport;
import com.torrotro.deployit.core.rest.api.reports.widgets.WidgetRegistry;
import com.torrotro.deployit.task.TaskArchive;

import java.text.SimpleDateFormat;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Reports resource which provides deployment reports
 */
@Controller
public class ReportResource implements ReportProxy {

    /**
     * Archive of past tasks that every report and widget here reads from; a fresh report object is
     * built around it on each request.
     */
    @Autowired
    private TaskArchive taskArchive;

    @Override
    public Response deploymentsForEnvironment(String environment, Date begin, String mimeType) {
        // The calendar inside begin is checked as well as begin itself, because both the report
        // and the file name below read begin.getCalendar().
        Checks.checkNotNull(environment, "environment");
        Checks.checkNotNull(begin, "date");
        Checks.checkNotNull(begin.getCalendar(), "date");

        // The environment id and start day are handed straight to the report, with no end date for
        // this report.
        Report report = new DeploymentsForEnvironmentReport(taskArchive).report(environment, begin);

        // A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
        // safe to share between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Slashes in the environment id become underscores so the id fits in one file-name
        // segment, e.g. Environments/Dev gives deployments-Environments_Dev-<yyyyMMdd>.csv.
        return createResponse(report, String.format("deployments-%s-%s.csv", environment.replaceAll("/", "_"), format.format(begin.getCalendar().getTime())), mimeType);
    }

    @Override
    public Response tasksInDateRange(Date begin, Date end, String mimeType) {
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");

        Report report = new TasksInDateRangeReport(taskArchive).report(begin, end);

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Both ends of the range go into the name, begin first, giving tasks-<begin>-<end>.csv.
        return createResponse(report, String.format("tasks-%s-%s.csv", format.format(begin.getCalendar().getTime()), format.format(end.getCalendar().getTime())), mimeType);
    }


    @Override
    public Response deploymentsStateBreakdown(String filterType, Date begin, Date end, String mimeType,
                                              ConfigurationItemIds filterTypeCiIds) {
        Checks.checkNotNull(filterType, "filterType");
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");
        Checks.checkNotNull(filterTypeCiIds, "configurationItemIds");

        // Enums.getIfPresent gives an absent Optional for an unknown name and orNull turns that
        // into null, which checkNotNull then reports with the caller's original text; a known name
        // is returned as the enum constant.
        ReportFilterType reportFilterType = Checks.checkNotNull(Enums.getIfPresent(ReportFilterType.class, filterType.toUpperCase()).orNull(), "Unknown filter type %s", filterType);

        // The configuration item ids are passed to the report together with the parsed filter type
        // and both ends of the range.
        Report report = new DeploymentsStateBreakdownReport(taskArchive).report(filterTypeCiIds.getConfigurationItemIds(), begin, end, reportFilterType);

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return createResponse(report, String.format("deployments-by-state-%s-%s.csv", format.format(begin.getCalendar().getTime()), format.format(end.getCalendar().getTime())), mimeType);
    }

    @Override
    public Response deploymentsKeyIndicator(Date begin, Date end, String mimeType) {
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");

        Report report = new DeploymentsKeyIndicator(taskArchive).report(begin, end);

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return createResponse(report, String.format("deployments-key-indicator-%s-%s.csv", format.format(begin.getCalendar().getTime()), format.format(end.getCalendar().getTime())), mimeType);
    }

    @Override
    public Response deploymentsKeyIndicatorAggregatedByFilterType(String filterType, Date begin, Date end, String mimeType,
                                                                  ConfigurationItemIds filterTypeCiIds) {
        Checks.checkNotNull(filterType, "filterType");
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");
        Checks.checkNotNull(filterTypeCiIds, "configurationItemIds");

        // Same case-insensitive lookup as the state breakdown, so both endpoints accept the same
        // filter type names.
        ReportFilterType reportFilterType = Checks.checkNotNull(Enums.getIfPresent(ReportFilterType.class, filterType.toUpperCase()).orNull(), "Unknown filter type %s", filterType);

        Report report = new AggregatedDeploymentsKeyIndicator(taskArchive).report(begin, end, reportFilterType, filterTypeCiIds.getConfigurationItemIds());

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Unlike the other names, this one also carries filterType exactly as the caller sent it,
        // not the upper-cased enum name.
        return createResponse(report, String.format("aggregated-deployments-key-indicator-%s-%s-%s.csv", filterType , format.format(begin.getCalendar().getTime()), format.format(end.getCalendar().getTime())), mimeType);
    }


    /**
     * Unlike the report endpoints, this one adds no file name header. It is the only method here
     * that rejects a range whose start is after its end.
     */
    public Response getDashboardWidgetReport(String widgetName, Date startDate, Date endDate) {

        Checks.checkNotNull(widgetName, "widget");
        Checks.checkNotNull(startDate, "begin");
        Checks.checkNotNull(startDate.getCalendar(), "begin");
        Checks.checkNotNull(endDate, "end");
        Checks.checkNotNull(endDate.getCalendar(), "end");

        // Equal start and end pass, since compareTo of the two Date values only has to be zero or
        // negative.
        Checks.checkArgument(startDate.getCalendar().getTime().compareTo(endDate.getCalendar().getTime()) <= 0, "end before begin");

        // The widget is chosen by name from the WidgetRegistry constants, ignoring case, and the
        // widget it returns for the task archive produces the report body.
        WidgetRegistry widgetRegistry = Checks.checkNotNull(Enums.getIfPresent(WidgetRegistry.class, widgetName.toUpperCase()).orNull(), "Unknown widget %s", widgetName);
        return ResponseFactory.ok(widgetRegistry.getWidget(taskArchive).getReport(startDate, endDate)).build();
    }


    /**
     * Content-Disposition with attachment asks a browser to save the body under fileName. For any
     * mimeType other than exactly text/csv, including null, no such header is added.
     */
    private Response createResponse(Report report, String fileName, String mimeType) {
        Response.ResponseBuilder rb = ResponseFactory.ok(report);
        if ("text/csv".equals(mimeType)) {
            rb.header("Content-Disposition", "attachment; filename=" + fileName);
        }
        return rb.build();
    }
}
