package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDir;

/**
 * The work dir of the request handled on this thread, when it has one: configuration items read from its body get
 * the files of the artifacts they refer to there.
 */
public class WorkdirHolder {

    private static final ThreadLocal<WorkDir> WORK_DIR = new ThreadLocal<WorkDir>();

    public static WorkDir get() {
        return WORK_DIR.get();
    }

    /** Null when the request is done with it. */
    public static void set(WorkDir workDir) {
        WORK_DIR.set(workDir);
    }
}
