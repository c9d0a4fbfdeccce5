package com.torrotro.deployit.service.importer;

import com.torrotro.deployit.server.api.importer.ImportSource;

import java.io.File;
import java.util.List;

/**
 * Lists the packages in the importable-packages directory and imports packages.
 */
public interface ImporterService {

    File getImportablePackageDirectory();

    List<String> listPackages();

    /** Returns the id of the imported version. */
    String importPackage(ImportSource source);
}
