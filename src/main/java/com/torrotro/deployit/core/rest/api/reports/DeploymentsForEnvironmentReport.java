/*
 * Lists the latest deployed version of each application on one environment as of a date. The
 * archive search groups tasks by application name and folds each group through the function into
 * one map describing its newest completed task, which comes back under the key "taskInfo". The
 * groups are then sorted oldest first by that task's date. Applications whose newest task is an
 * undeploy are left out.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.jcr.grouping.Function;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.TaskArchive;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DeploymentsForEnvironmentReport {
    private TaskArchive taskArchive;

    public DeploymentsForEnvironmentReport(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public Report report(String environmentId, Date date) {
        final ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters();
        // Only tasks created on or before the date count, so later deployments do not replace what
        // was current then.
        parameters.toEnvironment(environmentId).createdOnOrBefore(date.getCalendar());

        Report report = new Report();

        Iterable<Map<String, Object>> groupByResult = taskArchive.searchTasksWithoutLoadingSteps(parameters, new GroupBy(
                Lists.newArrayList("applicationName"), new Function<Map<String, String>>() {
                    // Get the task info with the most recent date
                    @Override
                    public Map<String, String> invoke(Object aggregationResult, DeploymentTaskInfo taskInfo) {
                        Map<String, String> result;
                        // First task of a group: nothing has been aggregated yet, so it becomes
                        // the current result.
                        if (aggregationResult == null) {
                            result = getTaskInfo(taskInfo);
                        } else {
                            result = (Map<String, String>) aggregationResult;
                            Date dateOfResult = new Date(result.get("date"));
                            // Replaces the kept task only when the new one completed strictly
                            // later, so on equal dates the task seen first stays.
                            if (dateOfResult.compareTo(new Date(taskInfo.getCompletionDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ")) < 0) {
                                result = getTaskInfo(taskInfo);
                            }
                        }

                        return result;
                    }

                    private Map<String, String> getTaskInfo(DeploymentTaskInfo taskInfo) {
                        Map<String, String> result = Maps.newHashMap();
                        result.put("deploymentType", taskInfo.getDeploymentType().name());
                        result.put("user", taskInfo.getOwner());
                        // The date is kept as text and parsed again with new Date(String) for
                        // every comparison and for the sort, so the text written here has to be
                        // readable by that constructor.
                        result.put("date", new Date(taskInfo.getCompletionDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ").toString());
                        result.put("applicationVersion", taskInfo.getApplicationVersion());
                        return result;
                    }

                    @Override
                    public String getName() {
                        // This name is the key under which each group's result is read back in the
                        // sort and the report loop.
                        return "taskInfo";
                    }
                }));

        // Copied into a list because the grouped result is only an Iterable and Collections.sort
        // needs a List.
        List<Map<String, Object>> copyOfIterable = Lists.newArrayList(groupByResult);
        Collections.sort(copyOfIterable, new Comparator<Map<String, Object>>() {

            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                Map<String, String> info1 = (Map<String, String>) o1.get("taskInfo");
                Map<String, String> info2 = (Map<String, String>) o2.get("taskInfo");

                Date date1 = new Date(info1.get("date"));
                Date date2 = new Date(info2.get("date"));

                // Ascending order, so the application with the oldest latest deployment comes
                // first.
                return date1.compareTo(date2);
            }
        });

        for (Map<String, Object> groupByMapResult : copyOfIterable) {
            Map<String, String> copyOfResult = (Map<String, String>) groupByMapResult.get("taskInfo");

            TaskType deploymentType = TaskType.valueOf(copyOfResult.get("deploymentType"));
            // An application whose latest task is an undeploy gets no line, even if an earlier
            // task deployed it.
            if (!deploymentType.equals(TaskType.UNDEPLOY)) {
                Report.ReportLine line = report.addLine();
                line.addValue("application", groupByMapResult.get("applicationName"));
                line.addValue("version", copyOfResult.get("applicationVersion"));
                line.addValue("user", copyOfResult.get("user"));
                line.addValue("date", copyOfResult.get("date"));
            }
        }

        return report;
    }
}
