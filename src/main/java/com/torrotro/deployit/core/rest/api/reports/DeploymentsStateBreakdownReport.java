package com.torrotro.deployit.core.rest.api.reports;

import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.dto.ConfigurationItemId;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskArchive;
import com.torrotro.deployit.task.jcrarchive.JcrTaskArchive;

import java.util.List;
import java.util.Map;

/**
 * Counts successful (DONE) archived deployment tasks per application or per environment, for tasks
 * created within a date range.
 */
public class DeploymentsStateBreakdownReport {

    private TaskArchive taskArchive;

    public DeploymentsStateBreakdownReport(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

   /**
    * Gets a report that quantifies the current state of the selected tasks filtered with the given environments or application
    *
    * @param entityIds   Environments and/or applications to calculate the report for
    * @param start       Start date
    * @param end         End date
    * @param reportType  Filter type that can be either application or environment
    * @return            Dto representation that contains no of successful deployments per environment or application
    */
    public Report report(List<ConfigurationItemId> entityIds, Date start, Date end, final ReportFilterType reportType) {
        // Keyed by the application name or environment read from each task. The search callback
        // only adds an entry once a DONE task is seen for that name.
        final Map<String, TaskStateData> tasksMap = Maps.newHashMap();

        for (ConfigurationItemId entityId : entityIds) {
            // Fresh parameters per entity: a filter set in an earlier pass would widen this search.
            ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters();
            parameters.createdBetween(start.getCalendar(), end.getCalendar());
            switch(reportType) {
                case APPLICATION:
                    parameters.forApplication(entityId.getId());
                    break;
                case ENVIRONMENT:
                    parameters.toEnvironment(entityId.getId());
                    break;
                default:
                    // Reached only if ReportFilterType gains a constant without a case here.
                    throw new UnsupportedOperationException("Report filter type, " + reportType + " is not supported");
            }

            // Runs once per matching task. The count goes under the name read from the task, not
            // under entityId.
            taskArchive.searchTasksWithoutLoadingSteps(parameters, new JcrTaskArchive.TaskCallback() {
                @Override
                public void doWithTask(DeploymentTaskInfo taskInfo) {
                    createFilteredTasksMap(tasksMap, taskInfo, reportType);
                }
            });
        }


        // Requested ids with no DONE task still get an entry, so every requested id appears as a
        // report line.
        for (ConfigurationItemId entityId : entityIds) {
            String name = entityId.getId().substring(entityId.getId().lastIndexOf('/') + 1); // tasks hold names, the last part of ids
            if(!tasksMap.containsKey(name)) {
                tasksMap.put(name, new TaskStateData());
            }
        }


        return generateReportDataFromTaskMap(tasksMap);
    }

    /**
     * One line per map entry. The HashMap gives the lines no defined order.
     */
    private Report generateReportDataFromTaskMap(Map<String, TaskStateData> tasksMap) {
        Report result = new Report();

        for(Map.Entry<String, TaskStateData> entry : tasksMap.entrySet()) {
            Report.ReportLine line = result.addLine();
            line.addValue("entityName", entry.getKey());
            line.addValue("noOfSuccessfulDeployments", entry.getValue().getNoOfSuccessfulDeployments().toString());
        }
        return result;
    }

    /**
     * Creates a map of tasks with the frequency of successful tasks in the given environment or application
     *
     * @param tasksMap   A map of data containing successful tasks per environment or application
     * @param task       Task to update the tasksMap with
     * @param reportType Filter type that can take values as environment or application
     */
    private void createFilteredTasksMap(Map<String, TaskStateData> tasksMap, DeploymentTaskInfo task, ReportFilterType reportType) {
        String entityName = getEntityIdFromDeploymentTask(task, reportType);
        // Only the DONE state is checked. The task's failure count plays no part here.
        if (task.getState().equals(Task.State.DONE)) {
            if (!tasksMap.containsKey(entityName)) {
                TaskStateData taskStateData = new TaskStateData();
                taskStateData.getNoOfSuccessfulDeployments().incrementAndGet();
                tasksMap.put(entityName, taskStateData);
            } else {
                tasksMap.get(entityName).getNoOfSuccessfulDeployments().incrementAndGet();
            }
        }

    }

    /**
     * Gets the entity id based on the given report type from the deployment task information
     * @param task deployment task to get the entity id from
     * @param reportType Filter type that can be either application or environment
     * @return entity id corresponding to the given report type
     */
    private String getEntityIdFromDeploymentTask(DeploymentTaskInfo task, ReportFilterType reportType) {
        // Every branch either replaces this value or throws.
        String entityId = "";

        switch(reportType) {
            case APPLICATION:
                entityId = task.getApplicationName();
                break;
            case ENVIRONMENT:
                entityId = task.getEnvironment();
                break;
            default:
                throw new UnsupportedOperationException("Report filter type, " + reportType + " is not supported");
        }

        return entityId;
    }


}
