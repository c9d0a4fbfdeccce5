/*
 * Every call forwards to the JcrTaskArchive given at construction and turns each ArchivedTask it
 * returns into a DeploymentTaskInfo. Before any search the parameters pass through deployments,
 * which fills in the four deployment types when none are named. The grouping search goes through
 * the same filter but hands back the archive's maps unchanged.
 */
package com.torrotro.deployit.task;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The older name of the task archive: task.archive.JcrTaskArchive, with its tasks as DeploymentTaskInfos.
 */
@Component
public class TaskArchive {

    private final JcrTaskArchive archive;

    @Autowired
    public TaskArchive(JcrTaskArchive archive) {
        this.archive = archive;
    }

    public DeploymentTaskInfo getTask(String taskId) {
        // Lookup failures from the archive, such as TaskNotFoundException for an unknown uuid,
        // pass through unchanged.
        return new DeploymentTaskInfo(archive.getTask(taskId));
    }

    public Collection<DeploymentTaskInfo> searchTasks(ArchivedTaskSearchParameters params) {
        return toInfos(archive.searchTasks(deployments(params)));
    }

    /**
     * Each result's step list is empty, so getStep on these infos throws.
     */
    public Collection<DeploymentTaskInfo> searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters params) {
        return toInfos(archive.searchTasksWithoutLoadingSteps(deployments(params)));
    }

    public void searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters params, final com.torrotro.deployit.task.jcrarchive.JcrTaskArchive.TaskCallback callback) {
        // Tasks are wrapped one at a time as the archive reports them, so the given callback sees
        // each one during the search and no collection is built.
        archive.searchTasksWithoutLoadingSteps(deployments(params), new JcrTaskArchive.TaskCallback() {
            @Override
            public void doWithTask(ArchivedTask t) {
                callback.doWithTask(new DeploymentTaskInfo(t));
            }
        });
    }

    public Collection<Map<String, Object>> searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters params, GroupBy groupBy) {
        return archive.searchTasksWithoutLoadingSteps(deployments(params), groupBy);
    }

    /**
     * The older archive held the deployment tasks only, so a search that names no task types finds
     * those and not the control or inspection tasks.
     */
    private static ArchivedTaskSearchParameters deployments(ArchivedTaskSearchParameters params) {
        if (!params.taskTypes.isEmpty()) {
            return params;
        }
        ArchivedTaskSearchParameters copy = new ArchivedTaskSearchParameters(params);
        copy.taskTypes.addAll(Arrays.asList(TaskType.INITIAL, TaskType.UPGRADE, TaskType.UNDEPLOY, TaskType.ROLLBACK));
        return copy;
    }

    private static Collection<DeploymentTaskInfo> toInfos(Collection<ArchivedTask> tasks) {
        // Collections2.transform returns a lazy view; copying it into an ArrayList creates each
        // DeploymentTaskInfo once and detaches the result from the source collection.
        return Lists.newArrayList(Collections2.transform(tasks, new Function<ArchivedTask, DeploymentTaskInfo>() {
            @Override
            public DeploymentTaskInfo apply(ArchivedTask task) {
                return new DeploymentTaskInfo(task);
            }
        }));
    }
}
