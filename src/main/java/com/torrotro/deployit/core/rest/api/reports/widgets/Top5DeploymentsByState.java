/*
 * Builds a ranking report of at most five applications from archived tasks created in a date
 * range, grouped by application, state and failure count, with a count per group. A subclass
 * decides through accept which grouped rows qualify, and the accepted rows are merged into one row
 * per application. Per-application totals are taken over every grouped row, whatever its state.
 * Each report line carries the application name, its accepted count and that count's percentage of
 * the application's total.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.jcr.grouping.Count;
import com.torrotro.deployit.jcr.grouping.Function;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Supports the Top5* deployment widgets that filter on the state property, returning the Top 5 applications.
 */
public abstract class Top5DeploymentsByState extends DashboardWidgetBase {
    /**
     * Keys of the grouped rows returned by the archive search; the first three name the GroupBy
     * columns and COUNT names the result of the Count function.
     */
    static final String FAILURE_COUNT = "failureCount";
    static final String STATE = "state";
    static final String COUNT = "count";
    static final String APPLICATION_NAME = "applicationName";

    /**
     * Decides whether a grouped row belongs to this widget; the row holds the applicationName,
     * state, failureCount and count keys.
     */
    abstract boolean accept(Map<String, Object> task);

    @Override
    public Report getReport(Date startDate, Date endDate) {
        ArchivedTaskSearchParameters archivedTaskSearchParameters = new ArchivedTaskSearchParameters();
        archivedTaskSearchParameters.createdBetween(startDate.getCalendar(), endDate.getCalendar());
        return getTop5(taskArchive.searchTasksWithoutLoadingSteps(archivedTaskSearchParameters,
                new GroupBy(Lists.newArrayList(APPLICATION_NAME, STATE, FAILURE_COUNT), new Function[]{new Count(COUNT)})));
    }

    private Report getTop5(Collection<Map<String, Object>> tasks) {
        // Totals must be computed before filterByState, because that step adds counts into the
        // original row maps and would otherwise inflate them.
        Map<String, Integer> totalsPerApplications = calculateTotalsPerApplication(tasks);
        List<Map<String, Object>> filteredList = filterByState(tasks);
        Collections.sort(filteredList, new Top5Comparator(totalsPerApplications));

        // Percentages print with at most two fraction digits and a dot whatever the server locale,
        // e.g. 66.666 becomes 66.67 and 75.0 becomes 75.
        DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        Report report = new Report();
        for (Map<String, Object> line : filteredList.subList(0, Math.min(filteredList.size(), 5))) {
            Report.ReportLine reportLine = report.addLine();
            reportLine.addValue("applicationName", line.get("applicationName"));
            reportLine.addValue("numOfDeployments", ((Integer) line.get("count")).toString());
            reportLine.addValue("percentage",
                    format.format(getPercentage((Integer) line.get("count"),
                            totalsPerApplications.get(line.get("applicationName")))));
        }
        return report;
    }

    /**
     * Sums count over all grouped rows of each application regardless of state; e.g. rows for one
     * application with counts 3 and 1 give a total of 4.
     */
    private Map<String, Integer> calculateTotalsPerApplication(Collection<Map<String, Object>> tasks) {
        Map<String, Integer> totalsMap = Maps.newHashMap();
        for (Map<String, Object> task : tasks) {
            Integer count = totalsMap.get(task.get("applicationName"));
            final Integer total;
            if (count == null) {
                total = (Integer) task.get("count");
            } else {
                total = count + (Integer) task.get("count");
            }
            totalsMap.put((String) task.get("applicationName"), total);
        }
        return totalsMap;
    }

    private List<Map<String, Object>> filterByState(Collection<Map<String, Object>> tasks) {
        // One row per application: accepted rows that differ only in failureCount are added up.
        Map<Object, Map<String, Object>> filtered = Maps.newLinkedHashMap();
        for (Map<String, Object> task : tasks) {
            if (accept(task)) {
                Map<String, Object> row = filtered.get(task.get(APPLICATION_NAME));
                if (row == null) {
                    filtered.put(task.get(APPLICATION_NAME), task);
                } else {
                    // The first accepted row for an application is reused as its result, so its
                    // count is overwritten in place with the running sum.
                    row.put(COUNT, (Integer) row.get(COUNT) + (Integer) task.get(COUNT));
                }
            }
        }
        return Lists.newArrayList(filtered.values());
    }

    private static final class Top5Comparator implements Comparator<Map<String, Object>> {
        private final Map<String, Integer> totalsMap;

        private Top5Comparator(Map<String, Integer> totalsMap) {
            this.totalsMap = totalsMap;
        }

        /**
         * Orders rows by count, highest first. On equal counts the application with the smaller
         * overall total comes first, so with counts 3 and 3 and totals 4 and 10, the total-4
         * application ranks higher because its share is larger.
         */
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            int result = ((Integer) o1.get("count")).compareTo((Integer) o2.get("count"));
            if (result == 0) {
                result = -totalsMap.get(o1.get("applicationName")).compareTo(
                        totalsMap.get(o2.get("applicationName")));
            }
            return -result;
        }
    }

}
