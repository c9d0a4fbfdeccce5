package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.TaskArchive;
import com.torrotro.deployit.task.jcrarchive.JcrTaskArchive;

/**
 * Generates a tasks in date range report based on the given start and end dates
 */
public class TasksInDateRangeReport {

    private TaskArchive taskArchive;

    public TasksInDateRangeReport(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    /**
     * Generates a report for all deployment tasks created between the given start and end dates
     *
     * @param start Start date
     * @param end   End date
     * @return report with filtered tasks within the given date range
     */
    public Report report(Date start, Date end) {
        ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters();
        parameters.createdBetween(start.getCalendar(), end.getCalendar());
        final Report report = new Report();
        // Adds one report line per task, in the order the archive invokes the callback.
        taskArchive.searchTasksWithoutLoadingSteps(parameters,new JcrTaskArchive.TaskCallback() {
            @Override
            public void doWithTask(DeploymentTaskInfo taskInfo) {
                Report.ReportLine taskLine = report.addLine();
                taskLine.addValue("user", taskInfo.getOwner());
                taskLine.addValue("status", taskInfo.getState().name());
                // The date pattern includes milliseconds and a numeric zone offset such as +0100.
                taskLine.addValue("startDate", new Date(taskInfo.getStartDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ").toString());
                taskLine.addValue("completionDate",new Date(taskInfo.getCompletionDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ").toString());
                // The package is shown as applicationName/applicationVersion.
                taskLine.addValue("package", taskInfo.getApplicationName() + "/" + taskInfo.getApplicationVersion());
                taskLine.addValue("environment", taskInfo.getEnvironment());
                fillDeploymentType(taskLine, taskInfo);
            }
        });

        return report;
    }

    private void fillDeploymentType(Report.ReportLine line, DeploymentTaskInfo taskInfo) {
        // A deployment type outside the three handled cases is reported as "Unknown".
        String type = "Unknown";
        switch (taskInfo.getDeploymentType()) {
            case INITIAL:
                type = "Initial";
                break;
            case UPGRADE:
                type = "Upgrade";
                break;
            case UNDEPLOY:
                type = "Undeployment";
                break;
        }

        line.addValue("type", type);
    }
}
