package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;

/**
 * The interface that issues all the widget requests and returns a report.
 */
public interface Widget {
    /**
     * The implementations shown report on tasks created between the two dates.
     */
    Report getReport(Date startDate, Date endDate);
}
