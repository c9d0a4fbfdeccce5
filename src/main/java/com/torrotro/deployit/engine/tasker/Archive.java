package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;

import java.util.Collection;

/**
 * Where the engine puts tasks that are done or cancelled (task.archive.JcrTaskArchive).
 */
public interface Archive {

    void archive(TaskWithSteps task);

    Collection<? extends TaskWithSteps> searchTasks(ArchivedTaskSearchParameters params);

    Collection<? extends TaskWithSteps> searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters params);
}
