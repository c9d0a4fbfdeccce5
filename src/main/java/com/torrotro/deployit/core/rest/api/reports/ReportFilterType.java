/*
 * Names the two kinds of entity a report can filter on, each with a lowercase label.
 */
package com.torrotro.deployit.core.rest.api.reports;

public enum ReportFilterType {
    APPLICATION("application"),
    ENVIRONMENT("environment");

    private String filterType;

    ReportFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getFilterType() {
        return filterType;
    }
}
