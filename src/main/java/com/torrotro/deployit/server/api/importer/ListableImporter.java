package com.torrotro.deployit.server.api.importer;

import java.io.File;
import java.util.List;

/**
 * An importer that can list the packages it can import from a directory.
 */
public interface ListableImporter extends Importer {

    List<String> list(File directory);
}
