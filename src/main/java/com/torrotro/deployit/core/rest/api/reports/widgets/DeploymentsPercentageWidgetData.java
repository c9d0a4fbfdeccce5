package com.torrotro.deployit.core.rest.api.reports.widgets;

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

/**
 *  Percentages of successful, aborted and failed deployments for the specified period.
 */
public class DeploymentsPercentageWidgetData extends DashboardWidgetBase {

    private DeploymentsPercentageWidgetData(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public static final Widget getInstance(TaskArchive taskArchive){
        return new DeploymentsPercentageWidgetData(taskArchive);
    }

    /**
     * Reads the tasks in the archive based on the provided data range parameters and returns the report
     * @param start Start date
     * @param end End date
     * @return report containing percentages for successful, failed and aborted deployments
     */
    @Override
    public Report getReport(Date start, Date end) {

        // Only DONE and CANCELLED tasks feed the three counters below; other states are not
        // counted in any of them.
        ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters()
                .createdBetween(start.getCalendar(), end.getCalendar());


        TaskStateData taskStateData = groupCompletedTasksByState(parameters);
        return generateReportData(taskStateData);
    }

    private Report generateReportData(TaskStateData taskStateData) {
        Report result = new Report();

        // The percentages below use getTotalTasks, the sum of the three counters, as the denominator.
        if (taskStateData.getTotalTasks() == 0) { // no tasks in the period: empty report
            return result;
        }

        Report.ReportLine line = result.addLine();


        // A dot separator and at most two decimals.
        DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

        // The values are percentages despite the "noOf" keys. Example: 1 of 3 gives "33.33".
        line.addValue("noOfSuccessfulDeployments",
                format.format(getPercentage(taskStateData.getNoOfSuccessfulDeployments().get(), taskStateData.getTotalTasks())));
        line.addValue("noOfAbortedDeployments",
                format.format(getPercentage(taskStateData.getNoOfAbortedDeployments().get(), taskStateData.getTotalTasks())));
        line.addValue("noOfFailedDeployments",
                format.format(getPercentage(taskStateData.getNoOfFailedDeployments().get(), taskStateData.getTotalTasks())));

        return result;
    }

    /**
     * Reads deployment tasks from the task archive based on the parameters
     * @param parameters Parameters to read tasks from the archive
     * @return  Task State data containing successful, failed, aborted tasks count and total task count
     */
    private TaskStateData groupCompletedTasksByState(ArchivedTaskSearchParameters parameters) {
        // The counters are AtomicIntegers changed from inside the callback. The local is final so
        // the anonymous class can use it.
        final TaskStateData stateData = new TaskStateData();

        taskArchive.searchTasksWithoutLoadingSteps(parameters, new JcrTaskArchive.TaskCallback() {
            @Override
            public void doWithTask(DeploymentTaskInfo taskInfo) {
                // States not listed fall through the switch without being counted.
                switch (taskInfo.getState()){
                    // a done task with failures counts as failed
                    case DONE:
                        if (taskInfo.getFailureCount() == 0) {
                            stateData.getNoOfSuccessfulDeployments().incrementAndGet();
                        } else {
                            stateData.getNoOfFailedDeployments().incrementAndGet();
                        }
                        break;
                    case CANCELLED:
                        stateData.getNoOfAbortedDeployments().incrementAndGet();
                        break;
                }
            }
        });

        return stateData;
    }



}
