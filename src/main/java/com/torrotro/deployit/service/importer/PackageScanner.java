package com.torrotro.deployit.service.importer;

import com.google.common.collect.Lists;
import com.torrotro.deployit.server.api.importer.ImportSource;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Recognises packages: a DAR is a file named *.dar (a zip archive, see DarDriverService), an
 * exploded package a directory holding META-INF/MANIFEST.MF.
 */
public class PackageScanner {

    static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

    /** The names of the packages directly in the directory; none when it does not exist. */
    public static Collection<String> scan(File directory) {
        List<String> packages = Lists.newArrayList();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (isDarPackage(file) || isExplodedPackage(file)) {
                    packages.add(file.getName());
                }
            }
        }
        return packages;
    }

    public static boolean isDarPackage(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(".dar");
    }

    public static boolean isExplodedPackage(File file) {
        return file.isDirectory() && new File(file, MANIFEST_PATH).isFile();
    }

    public static TFile getManifestFileFromImportSource(ImportSource source) {
        return new TFile(source.getFile(), MANIFEST_PATH);
    }
}
