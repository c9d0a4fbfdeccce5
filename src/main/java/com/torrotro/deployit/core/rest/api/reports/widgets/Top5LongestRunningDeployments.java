/*
 * Reports up to five application and environment pairs with the longest average deployment
 * duration, drawn from completed tasks created in a date range. The archive search groups tasks by
 * application and environment and gathers each group's durations into a list. The average is then
 * written back into each row, the rows are sorted on it from longest to shortest, and the top five
 * become report lines.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.collect.Lists;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.jcr.grouping.Duration;
import com.torrotro.deployit.jcr.grouping.Function;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskArchive;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Top5LongestRunningDeployments extends DashboardWidgetBase {

    private static final String DURATIONLIST = "durationList";
    private static final String DURATION = "duration";
    private static final String ENVIRONMENT = "environment";
    private static final String APPLICATION_NAME = "applicationName";


    /**
     * Instances come only from getInstance; the archive is stored in the field inherited from
     * DashboardWidgetBase, which getReport reads.
     */
    private Top5LongestRunningDeployments(TaskArchive tasks) {
        this.taskArchive = tasks;
    }

    public static final Widget getInstance(TaskArchive taskArchive) {
        return new Top5LongestRunningDeployments(taskArchive);
    }


    @Override
    public Report getReport(Date startDate, Date endDate) {
        ArchivedTaskSearchParameters archivedTaskSearchParameters = new ArchivedTaskSearchParameters();
        archivedTaskSearchParameters
                .createdBetween(startDate.getCalendar(), endDate.getCalendar())
                .thatCompleted();

        return generateDurationReport(taskArchive.searchTasksWithoutLoadingSteps(archivedTaskSearchParameters,
                new GroupBy(Lists.newArrayList(APPLICATION_NAME, ENVIRONMENT), new Function[]{new Duration(DURATIONLIST)})));
    }

    Report generateDurationReport(Collection<Map<String, Object>> tasks) {
        // Must run before sorting, because the comparator reads the duration key that this step
        // adds to each row.
        calculateAverageDurations(tasks);

        List<Map<String, Object>> list = Lists.newArrayList(tasks);
        Collections.sort(list, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                return -((Long) o1.get(DURATION)).compareTo((Long) o2.get(DURATION));
            }
        });
        Report report = new Report();
        // tasks and list have the same size, so fewer than five rows give a shorter report and an
        // empty search gives no lines.
        for (Map<String, Object> task : list.subList(0, Math.min(5, tasks.size()))) {
            Report.ReportLine reportLine = report.addLine();
            reportLine.addValue(APPLICATION_NAME, task.get(APPLICATION_NAME));
            reportLine.addValue("environmentName", task.get(ENVIRONMENT));
            reportLine.addValue(DURATION, formatToMinsAndSecs((Long) task.get(DURATION)));
        }
        return report;
    }

    private void calculateAverageDurations(Collection<Map<String, Object>> tasks) {
        for (Map<String, Object> task : tasks) {
            List<Long> durationList = (List<Long>) task.get(DURATIONLIST);
            long total = 0;
            for (Long value : durationList) {
                total += value;
            }
            // Integer division truncates the average, e.g. durations 10 and 15 give 12.
            task.put(DURATION, total / durationList.size());
        }
    }


}
