/*
 * Reports the 80th percentile duration of completed deployment tasks for each month key in a date
 * range, rounded to whole minutes. getReport chains three steps. First, monthly buckets are
 * prefilled by initializeMap and filled from one archive search, keyed by completion month. Next,
 * each bucket is reduced to one duration in milliseconds. Finally, each month becomes a report
 * line, in the order the buckets were created.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.TaskArchive;
import com.torrotro.deployit.task.jcrarchive.JcrTaskArchive;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DeploymentTrendsPercentileWidget extends DashboardWidgetBase {
    private static final int EIGHTIETH_PERCENTILE = 80;

    private DeploymentTrendsPercentileWidget(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public static final Widget getInstance(TaskArchive taskArchive){
        return new DeploymentTrendsPercentileWidget(taskArchive);
    }

    @Override
    public Report getReport(Date start, Date end) {
        return generateReportData(calculatePercentiles(groupSuccessfulTasksByMonth(start, end)));
    }

    private Map<String, List<DeploymentTaskInfo>> groupSuccessfulTasksByMonth(Date start, Date end) {
        ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters()
                .createdBetween(start.getCalendar(), end.getCalendar())
                .thatCompleted();

        // Prefilling every month with an empty list means a month without tasks still yields a
        // line, with a duration of 0.
        final Map<String, List<DeploymentTaskInfo>> groupedTasks = initializeMap(start, end, new Function<String, List<DeploymentTaskInfo>>() {
            @Override
            public List<DeploymentTaskInfo> apply(String s) {
                return Lists.newArrayList();
            }
        });

        taskArchive.searchTasksWithoutLoadingSteps(parameters, new JcrTaskArchive.TaskCallback() {
            @Override
            public void doWithTask(DeploymentTaskInfo taskInfo) {
                // A task completed after the range's last month is left out.
                List<DeploymentTaskInfo> monthTasks = groupedTasks.get(monthFormat.format(taskInfo.getCompletionDate().getTime()));
                if (monthTasks != null) {
                    monthTasks.add(taskInfo);
                }
            }
        });

        return groupedTasks;
    }

    private Map<String, Long> calculatePercentiles(Map<String, List<DeploymentTaskInfo>> tasksGroupedByMonth) {
        // transformValues returns a lazy view, so getPercentile runs, and sorts that month's list
        // in place, each time a value is read. generateReportData reads each month once.
        return Maps.transformValues(tasksGroupedByMonth, new Function<List<DeploymentTaskInfo>, Long>() {
            @Override
            public Long apply(List<DeploymentTaskInfo> tasks) {
                return getPercentile(tasks, EIGHTIETH_PERCENTILE);
            }
        });
    }


    /**
     * Returns 0 for an empty month. Otherwise it picks a nearest-rank value from the list sorted
     * by ascending duration.
     */
    private long getPercentile(List<DeploymentTaskInfo> tasks, int percentile) {
        if (tasks.size() == 0) {
            return 0;
        }

        Collections.sort(tasks, new Comparator<DeploymentTaskInfo>() {
            @Override
            public int compare(DeploymentTaskInfo o1, DeploymentTaskInfo o2) {
                return Long.valueOf(o1.getDurationInMillis()).compareTo(o2.getDurationInMillis());
            }
        });

        // Nearest rank. With 10 tasks, ceil(8) = 8, and the decrement gives index 7, the
        // eighth shortest. With 1 task, ceil(0.8) = 1 gives index 0.
        int percentileIndex = (int) Math.ceil((double) percentile * tasks.size() / 100);
        // ceil yields a 1-based rank, and the decrement turns it into a 0-based list index.
        if(percentileIndex > 0) {
            percentileIndex--;
        }

        return tasks.get(percentileIndex).getDurationInMillis();
    }

    private Report generateReportData(Map<String, Long> percentilesPerMonth) {
        Report result = new Report();

        for(String month : percentilesPerMonth.keySet()) {
            Report.ReportLine line = result.addLine();
            line.addValue("month", month);
            // formatToMins rounds half a minute up. For example, 90,000 ms is 1 minute 30 seconds
            // and prints as "2", while 89,000 ms prints as "1".
            line.addValue("deploymentTime", formatToMins(percentilesPerMonth.get(month)));
        }

        return result;
    }
}
