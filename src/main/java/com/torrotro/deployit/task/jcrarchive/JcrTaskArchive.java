package com.torrotro.deployit.task.jcrarchive;

import com.torrotro.deployit.task.DeploymentTaskInfo;

/**
 * The older name under which the reports pass a callback to task.TaskArchive; the archive itself is
 * task.archive.JcrTaskArchive.
 */
public final class JcrTaskArchive {

    private JcrTaskArchive() {
    }

    public interface TaskCallback {
        void doWithTask(DeploymentTaskInfo taskInfo);
    }
}
