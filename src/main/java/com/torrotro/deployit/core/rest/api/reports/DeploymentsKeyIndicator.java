/*
 * Summarises deployments per application and environment pair in a date range. One archive search
 * covers all tasks, and each task is added to a computing map under a combined key. That key is
 * split back into its two parts when writing report lines with success, failure and abort counts
 * and the average successful duration.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.google.common.base.Function;
import com.google.common.collect.MapMaker;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.TaskArchive;
import com.torrotro.deployit.task.jcrarchive.JcrTaskArchive;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class DeploymentsKeyIndicator {
    private TaskArchive taskArchive;
    
    public DeploymentsKeyIndicator(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }
    
    public Report report(Date fromDate, Date toDate) {

        // A get on an absent key creates and stores an empty TaskStateData, so fillMapWithTask
        // needs no null check.
        final ConcurrentMap<String, TaskStateData> tasksMap = new MapMaker().makeComputingMap(new Function<String, TaskStateData>() {
            @Override
            public TaskStateData apply(String input) {
                return new TaskStateData(); 
            }
        });
        
        ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters().createdBetween(fromDate.getCalendar(), toDate.getCalendar());
        
        taskArchive.searchTasksWithoutLoadingSteps(parameters, new JcrTaskArchive.TaskCallback() {
                @Override
                public void doWithTask(DeploymentTaskInfo taskInfo) {
                    fillMapWithTask(tasksMap, taskInfo); 
                }
        });
        return generateReportDataFromTaskMap(tasksMap);

    }

    private Report generateReportDataFromTaskMap(Map<String, TaskStateData> tasksMap) {
        Report report = new Report();
        for (Map.Entry<String, TaskStateData> entry : tasksMap.entrySet()) {
            Report.ReportLine line = report.addLine();
            // Splits at the first "~". Key "shop~prod" gives application "shop" and environment
            // "prod", while "a~b~prod" gives application "a" and environment "b~prod".
            line.addValue("application", entry.getKey().substring(0, entry.getKey().indexOf("~")));
            line.addValue("environment", entry.getKey().substring(entry.getKey().indexOf("~") + 1, entry.getKey().length()));
            line.addValue("noOfSuccessfulDeployments", entry.getValue().getNoOfSuccessfulDeployments().toString());
            line.addValue("noOfFailedDeployments", entry.getValue().getNoOfFailedDeployments().toString());
            line.addValue("noOfAbortedDeployments", entry.getValue().getNoOfAbortedDeployments().toString());
            String averageDurationFormatted = "00:00:00";
            // Skips the division for pairs with no successful tasks. Otherwise the long quotient
            // truncates; for example, 7 over 2 gives 3.
            if(entry.getValue().getTotalSuccessfulTasks() > 0) {
                long averageDuration = entry.getValue().getTotalSuccessfulDuration() / entry.getValue().getTotalSuccessfulTasks();
                averageDurationFormatted = ReportUtils.formatToHoursMinsSecs(averageDuration);
            } 
            
            line.addValue("averageDuration", averageDurationFormatted);
        }
        return report;
    }

    private void fillMapWithTask(Map<String, TaskStateData> tasksMap, DeploymentTaskInfo task) {
        // This combined key is read back by generateReportDataFromTaskMap, so the separator here
        // and the split there have to stay in step.
        final String id = task.getApplicationName() + "~" + task.getEnvironment();
        final TaskStateData taskProperty = tasksMap.get(id);
        taskProperty.addTaskAndDuration(task);
    }
    
}
