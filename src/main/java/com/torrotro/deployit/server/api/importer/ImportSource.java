package com.torrotro.deployit.server.api.importer;

import java.io.File;

/**
 * Where a package to import comes from, as a file on this machine.
 */
public interface ImportSource {

    File getFile();

    /** Removes what the source created to hand out its file. */
    void cleanUp();
}
