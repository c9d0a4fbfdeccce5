package com.torrotro.deployit.cli.api.internal;

import com.google.common.io.Closeables;
import com.torrotro.deployit.booter.remote.RemoteBooter;
import com.torrotro.deployit.engine.api.PackageService;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Imports a package on the server that the client booted with: a local file (given by its absolute path) is
 * uploaded, anything else names a package in the server's importable packages directory.
 */
public class ImportHelper {

    /** contextRoot: the path of the REST services below the server's web context root. */
    public ConfigurationItem doImport(String contextRoot, String nameOrLocalPath) {
        PackageService packages = RemoteBooter.createProxy(RemoteBooter.getConfig(), contextRoot, PackageService.class);
        File file = new File(nameOrLocalPath);
        if (!file.isAbsolute() || !file.isFile()) {
            return packages.importPackage(nameOrLocalPath);
        }
        InputStream data;
        try {
            data = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Cannot read " + file, e);
        }
        try {
            return packages.upload(file.getName(), data);
        } finally {
            Closeables.closeQuietly(data);
        }
    }
}
