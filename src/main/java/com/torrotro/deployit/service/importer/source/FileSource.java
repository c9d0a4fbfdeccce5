/*
 * Wraps a local package file or directory as an import source: getFile returns it as given, and
 * cleanUp deletes it recursively only when the flag from the constructor is set and the path still
 * exists. A failed delete is logged rather than thrown, so clean-up does not abort its caller.
 */
package com.torrotro.deployit.service.importer.source;

import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.util.GuavaFiles;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A package file or folder on this machine, deleted at clean-up only when asked to.
 */
public class FileSource implements ImportSource {

    private final File file;
    private final boolean deleteOnCleanUp;

    public FileSource(File file, boolean deleteOnCleanUp) {
        this.file = file;
        this.deleteOnCleanUp = deleteOnCleanUp;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void cleanUp() {
        // The exists check lets clean-up run more than once; a later call finds nothing and does
        // nothing.
        if (deleteOnCleanUp && file.exists()) {
            try {
                GuavaFiles.deleteRecursively(file);
            } catch (IOException e) {
                logger.error("Couldn't delete {}", file, e);
            }
        }
    }

    @Override
    public String toString() {
        return file.toString();
    }

    private static final Logger logger = LoggerFactory.getLogger(FileSource.class);
}
