/*
 * Produces one report line per month key across a date range. Each line holds counts of
 * successful, aborted and failed deployment tasks plus the success percentage. Month entries are
 * prefilled by initializeMap. A single archive search over tasks created in the range then passes
 * each task to TaskStateData.addTask on the entry for its completion month. Percentages come from
 * getPercentage with the entry's total and print with at most two decimals.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.base.Function;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.rest.api.reports.TaskStateData;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.TaskArchive;
import com.torrotro.deployit.task.jcrarchive.JcrTaskArchive;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

public class DeploymentTrendsWidget extends DashboardWidgetBase{


    private DeploymentTrendsWidget(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public static final Widget getInstance(TaskArchive taskArchive){
        return new DeploymentTrendsWidget(taskArchive);
    }


    @Override
    public final Report getReport(Date start, Date end) {
        return generateReportData(groupTasksByStateAndDate(start, end));

    }

    private Report generateReportData(Map<String, TaskStateData> taskData) {
        Report result = new Report();
        // English symbols force a dot separator regardless of the server locale. "#.##" drops
        // trailing zeros, so 66.666… prints as 66.67 and 50.0 prints as 50.
        DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

        for(String month : taskData.keySet()) {

            TaskStateData data = taskData.get(month);
            Report.ReportLine line = result.addLine();
            line.addValue("month", month);
            line.addValue("noOfSuccessfulDeployments", data.getNoOfSuccessfulDeployments().toString());
            line.addValue("noOfAbortedDeployments", data.getNoOfAbortedDeployments().toString());
            line.addValue("noOfFailedDeployments", data.getNoOfFailedDeployments().toString());
            // When the total is 0, getPercentage returns 0 instead of dividing. It throws
            // IllegalArgumentException if the success count exceeds the total.
            long totalDeployments = data.getTotalTasks();
            line.addValue("percentageSuccessfulDeployments", format.format(getPercentage(data.getNoOfSuccessfulDeployments().get(), totalDeployments)));
        }

        return result;
    }

    /**
     * Reads the task archive and groups the tasks based on their state and the completion date
     * @param start Start date
     * @param end   End date
     * @return map containing the task statistics
     */
    private Map<String, TaskStateData> groupTasksByStateAndDate(Date start, Date end) {
        // Prefilled so that every month key appears even without tasks, in insertion order,
        // because initializeMap builds a LinkedHashMap.
        final Map<String, TaskStateData> stateDataMap = initializeMap(start, end, new Function<String, TaskStateData>() {
            @Override
            public TaskStateData apply(String s) {
                return new TaskStateData();
            }
        });

        // Tasks are selected by creation date, while the callback below groups them by completion
        // date.
        ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters()
                .createdBetween(start.getCalendar(), end.getCalendar());

        taskArchive.searchTasksWithoutLoadingSteps(parameters, new JcrTaskArchive.TaskCallback() {
            @Override
            public void doWithTask(DeploymentTaskInfo taskInfo) {
                // Grouped by completion month; a task completed after the range's last month is left out.
                String key = monthFormat.format(taskInfo.getCompletionDate().getTime());
                if (stateDataMap.containsKey(key)) {
                    stateDataMap.get(key).addTask(taskInfo);
                }

            }
        });

        return stateDataMap;
    }


}
