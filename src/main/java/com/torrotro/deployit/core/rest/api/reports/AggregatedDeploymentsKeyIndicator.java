/*
 * Builds a per-application or per-environment deployment summary for a date range. One archive
 * search per requested id feeds each found task into a shared map keyed by the task's application
 * or environment name. The map is then turned into report lines with success, failure and abort
 * counts plus an average successful duration. Because the map creates an empty TaskStateData the
 * first time a name is looked up, filling it needs no existence check.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.google.common.base.Function;
import com.google.common.collect.MapMaker;
import com.torrotro.deployit.core.api.dto.ConfigurationItemId;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.TaskArchive;
import com.torrotro.deployit.task.jcrarchive.JcrTaskArchive;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class AggregatedDeploymentsKeyIndicator {
    private TaskArchive taskArchive;
    
    public AggregatedDeploymentsKeyIndicator(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }
    
    public Report report(Date fromDate, Date toDate, final ReportFilterType filterType, List<ConfigurationItemId> ids) {

        // Guava computing map: get on an absent key calls apply and stores the new TaskStateData,
        // so the lookup in fillTasksMap never returns null.
        final ConcurrentMap<String, TaskStateData> tasksMap = new MapMaker().makeComputingMap(new Function<String, TaskStateData>() {
            @Override
            public TaskStateData apply(String input) {
                return new TaskStateData(); 
            }
        });

        // Every id shares tasksMap, so tasks that carry the same name end up in one line. An id
        // listed twice is searched twice and its tasks are counted twice. An empty list gives an
        // empty report.
        for (ConfigurationItemId id : ids) {
            ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters();
            parameters.createdBetween(fromDate.getCalendar(), toDate.getCalendar());
            // The filter type picks the search criterion here and the grouping key in getEntityId,
            // so both switches need the same cases. An unsupported type throws before any search
            // runs.
            switch (filterType) {
            case APPLICATION:
                parameters.forApplication(id.getId());
                break;
            case ENVIRONMENT:
                parameters.toEnvironment(id.getId());
                break;
            default:
                throw new UnsupportedOperationException("Report filter type, " + filterType + " is not supported");
            }
            
            taskArchive.searchTasksWithoutLoadingSteps(parameters, new JcrTaskArchive.TaskCallback() {
                
                @Override
                public void doWithTask(DeploymentTaskInfo taskInfo) {
                    fillTasksMap(tasksMap, taskInfo, filterType);
                }
            });
        }
        
        return generateReportDataFromTaskMap(tasksMap);

    }

    private Report generateReportDataFromTaskMap(Map<String, TaskStateData> tasksMap) {
        Report report = new Report();
        // Lines follow the map's iteration order, which the code does not sort.
        for (Map.Entry<String, TaskStateData> entry : tasksMap.entrySet()) {
            Report.ReportLine line = report.addLine();
            line.addValue("entityName", entry.getKey());
            line.addValue("noOfSuccessfulDeployments", entry.getValue().getNoOfSuccessfulDeployments().toString());
            line.addValue("noOfFailedDeployments", entry.getValue().getNoOfFailedDeployments().toString());
            line.addValue("noOfAbortedDeployments", entry.getValue().getNoOfAbortedDeployments().toString());
            String averageDurationFormatted = "00:00:00";
            // Guards the division, so an entity with no successful tasks keeps the fixed zero
            // text. Otherwise the long division truncates; for example, a total of 10 over 3 tasks
            // gives 3.
            if(entry.getValue().getTotalSuccessfulTasks() > 0) {
                long averageDuration = entry.getValue().getTotalSuccessfulDuration() / entry.getValue().getTotalSuccessfulTasks();
                averageDurationFormatted = ReportUtils.formatToHoursMinsSecs(averageDuration);
            } 
            
            line.addValue("averageDuration", averageDurationFormatted);
        }
        return report;
    }

    private void fillTasksMap(Map<String, TaskStateData>  tasksMap, DeploymentTaskInfo task, ReportFilterType filterType) {
        // Groups by the name the task holds, not by the requested id.
        final String id = getEntityId(task, filterType);
        final TaskStateData taskProperty = tasksMap.get(id);
        taskProperty.addTaskAndDuration(task);
    }

    private String getEntityId(final DeploymentTaskInfo task, ReportFilterType filterType) {
        switch (filterType) {
        case APPLICATION:
            return task.getApplicationName();
        case ENVIRONMENT:
            return task.getEnvironment();
        default: throw new IllegalArgumentException("Unknown filter type: " + filterType) ;
        }
    }
    
}
