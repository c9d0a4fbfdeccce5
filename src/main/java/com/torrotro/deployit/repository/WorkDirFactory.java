package com.torrotro.deployit.repository;

import java.io.File;
import java.util.UUID;

import org.springframework.stereotype.Component;

import com.torrotro.deployit.exception.RuntimeIOException;

/**
 * Makes work dirs, each a new directory under the base folder ("work" in the server's working
 * directory by default).
 */
@Component
public class WorkDirFactory {

    private final File baseDir;

    public WorkDirFactory() {
        this(new File("work"));
    }

    public WorkDirFactory(File baseDir) {
        this.baseDir = baseDir;
    }

    public WorkDir newWorkDir() {
        File dir = new File(baseDir, "workdir-" + UUID.randomUUID());
        if (!dir.mkdirs()) {
            throw new RuntimeIOException("Cannot create work dir " + dir);
        }
        return new WorkDir(dir);
    }
}
