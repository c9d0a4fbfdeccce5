/*
 * Counts successful and failed deployments per environment in a date range. Each listed
 * environment gets its own archive search, whose tasks are tallied into a plain map keyed by the
 * environment name the task holds. Afterwards every listed environment without tasks receives a
 * zero entry so it still appears in the report. Only DONE tasks count as successes and CANCELLED
 * tasks as failures; tasks in other states are ignored.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskArchive;
import com.torrotro.deployit.task.jcrarchive.JcrTaskArchive;

import java.util.List;
import java.util.Map;

public class DeploymentsStateBreakdownPerEnvironmentReport {
    private TaskArchive taskArchive;

    public DeploymentsStateBreakdownPerEnvironmentReport(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public Report report(List<String> environments, Date fromDate, Date toDate) {
        // A plain HashMap, unlike the computing maps in the other reports, so createTasksMap
        // checks for the key itself. Line order in the report is unspecified.
        final Map<String, TaskStateData> tasksMap = Maps.newHashMap();
        for (String environment : environments) {
            final ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters();
            parameters.createdBetween(fromDate.getCalendar(), toDate.getCalendar());
            parameters.toEnvironment(environment);
            taskArchive.searchTasksWithoutLoadingSteps(parameters, new JcrTaskArchive.TaskCallback() {

                @Override
                public void doWithTask(DeploymentTaskInfo taskInfo) {
                    createTasksMap(tasksMap, taskInfo);
                }
            });
        }

        for (String environment : environments) {
            // Without a '/', lastIndexOf gives -1 and the whole id is used. For example,
            // "Environments/test" becomes "test".
            String name = environment.substring(environment.lastIndexOf('/') + 1); // tasks hold names, the last part of ids
            // Keeps counts already gathered for an environment, so only missing names get an empty
            // TaskStateData.
            if (!tasksMap.containsKey(name)) {
                tasksMap.put(name, new TaskStateData());
            }
        }

        return generateReportDataFromTaskMap(tasksMap);
    }

    /**
     * Only the two counters are written, so abort counts and durations are not part of this
     * report.
     */
    private Report generateReportDataFromTaskMap(Map<String, TaskStateData> map) {
        Report report = new Report();
        for (Map.Entry<String, TaskStateData> entry : map.entrySet()) {
            Report.ReportLine line = report.addLine();
            line.addValue("environmentName", entry.getKey());
            line.addValue("noOfSuccessfulDeployments", entry.getValue().getNoOfSuccessfulDeployments().toString());
            line.addValue("noOfFailedDeployments", entry.getValue().getNoOfFailedDeployments().toString());
        }
        return report;
    }

    private void createTasksMap(Map<String, TaskStateData> map, DeploymentTaskInfo task) {
        final String id = task.getEnvironment();

        // An entry is created only when a counted state arrives. An environment with tasks only in
        // other states gets its zero entry from the loop in report.
        if (task.getState().equals(Task.State.DONE)) {
            if (!map.containsKey(id)) {
                TaskStateData taskStateData = new TaskStateData();
                taskStateData.getNoOfSuccessfulDeployments().incrementAndGet();
                map.put(id, taskStateData);
            } else {
                final TaskStateData taskProperty = map.get(id);
                taskProperty.getNoOfSuccessfulDeployments().incrementAndGet();
            }
        } else if (task.getState().equals(Task.State.CANCELLED)) {
            if (!map.containsKey(id)) {
                TaskStateData taskStateData = new TaskStateData();
                taskStateData.getNoOfFailedDeployments().incrementAndGet();
                map.put(id, taskStateData);
            } else {
                final TaskStateData taskProperty = map.get(id);
                taskProperty.getNoOfFailedDeployments().incrementAndGet();
            }
        }
    }

}
