package com.torrotro.deployit.repository;

import java.io.File;
import java.io.IOException;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.util.GuavaFiles;
import com.torrotro.overthere.local.LocalFile;

/**
 * A private directory for the files of one request or task (see WorkDirFactory); delete it when done.
 */
public class WorkDir {

    private final File dir;

    WorkDir(File dir) {
        this.dir = dir;
    }

    /** A file at this path relative to the work dir; its parent directories are created. */
    public LocalFile newFile(String relativePath) {
        File file = new File(dir, relativePath);
        file.getParentFile().mkdirs();
        return LocalFile.valueOf(file);
    }

    public String getPath() {
        return dir.getPath();
    }

    public void delete() {
        try {
            if (dir.exists()) {
                GuavaFiles.deleteRecursively(dir);
            }
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot delete work dir " + dir, e);
        }
    }

    @Override
    public String toString() {
        return getPath();
    }
}
