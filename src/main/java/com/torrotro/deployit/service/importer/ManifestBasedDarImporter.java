/*
 * Imports DAR packages, given either as an archive or an exploded directory, by reading the
 * package manifest. Listing and canHandle rely on PackageScanner; preparePackage reads the
 * manifest for the application name and version and stores an empty temporary-file list in the
 * context under TEMPORARY_FILES. importEntities reads the manifest again and turns each entry into
 * a deployable of the package version, either a middleware resource or an artifact. cleanUp relies
 * on preparePackage having stored that list in the same context, deletes every file in it and
 * unmounts the source.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportedPackage;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.ListableImporter;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.service.importer.reader.DeployableConfigurationItemReader;
import com.torrotro.deployit.service.importer.reader.DeployitJarManifest;
import com.torrotro.deployit.service.importer.reader.ManifestEntry;
import com.torrotro.deployit.util.GuavaFiles;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Importer that imports a DAR package by using its deployit MANIFEST.MF.
 */
public class ManifestBasedDarImporter implements ListableImporter {
	//  Put all temporary file objects to remove afterwards in this.
	public static final String TEMPORARY_FILES = "temporaryFiles";
	
	@Override
    public List<String> list(File directory) {
        // Returns a sorted copy of whatever PackageScanner finds in the directory.
        List<String> packages = Lists.newArrayList(PackageScanner.scan(directory));

        Collections.sort(packages);
        return packages;
    }

    @Override
    public boolean canHandle(ImportSource source) {
        File file = source.getFile();
        // Accepts a packed DAR file as well as an exploded package directory.
        return PackageScanner.isDarPackage(file) || PackageScanner.isExplodedPackage(file);
    }

    @Override
    public PackageInfo preparePackage(ImportSource source, ImportingContext ctx) {
        PackageInfo packageInfo = new PackageInfo(source);
        updatePackageInfoWithManifestValues(packageInfo);
        // The same context is handed to readArtifact later; cleanUp deletes whatever this list
        // holds at the end.
        ctx.setAttribute(TEMPORARY_FILES, Lists.<TFile>newArrayList());
        return packageInfo;
    }

    private static void updatePackageInfoWithManifestValues(PackageInfo packageInfo) {
        DeployitJarManifest manifest = getManifest(packageInfo);
        packageInfo.setApplicationName(manifest.getApplicationName());
        packageInfo.setApplicationVersion(manifest.getApplicationVersion());
    }

    @Override
    public ImportedPackage importEntities(PackageInfo packageInfo, ImportingContext ctx) {
        ImportedPackage importedPackage = new ImportedPackage(packageInfo);
        // The manifest is read again rather than kept from preparePackage, and each read unmounts
        // the source afterwards.
        DeployitJarManifest manifest = getManifest(packageInfo);
        createDeployableEntities(packageInfo, manifest, importedPackage, ctx);
        return importedPackage;
    }

    private static void createDeployableEntities(PackageInfo packageInfo, DeployitJarManifest manifest, ImportedPackage importedPackage, ImportingContext ctx) {
        DeployableConfigurationItemReader reader = new DeployableConfigurationItemReader(manifest);
        for (ManifestEntry entry : manifest.getEntries()) {
            // Both kinds of entry are attached to the package version, which must be a
            // DeploymentPackage for the casts to succeed.
            if (reader.isMiddlewareResource(entry)) {
                importedPackage.addDeployable(
                        reader.readMiddlewareConfiguration((DeploymentPackage) importedPackage.getVersion(),
                                entry));
            } else {
                importedPackage.addDeployable(
                        reader.readArtifact((DeploymentPackage) importedPackage.getVersion(),
                                packageInfo.getSource(), entry, ctx));
            }
        }
    }

    private static DeployitJarManifest getManifest(PackageInfo packageInfo) {
        // The finally block unmounts the source even when reading the manifest fails.
        TFile manifestFileForUnpackedPackage = PackageScanner.getManifestFileFromImportSource(packageInfo.getSource());

        try {
            return DeployitJarManifest.readFromFile(manifestFileForUnpackedPackage);
        } finally {
            umountSource(packageInfo);
        }
    }

    private static void umountSource(PackageInfo packageInfo) {
        try {
            // Unmounting the archive view is best effort: any exception is swallowed so it never
            // hides the result or error of the caller.
            TFile.umount(new TFile(packageInfo.getSource().getFile()));
        } catch (Exception e) {
            //  Unmounting is best effort; failures are ignored
        }
    }

    @Override
    public void cleanUp(PackageInfo packageInfo, ImportingContext ctx) {
        // Unchecked cast of the list stored by preparePackage under TEMPORARY_FILES.
        List<TFile> files = (List<TFile>) ctx.getAttribute(TEMPORARY_FILES);
        for (TFile file : files) {
            logger.debug("Cleaning up temporary file {}", file);
            try {
                File javaFile = file.getFile();
                // Directories are removed recursively and plain files one by one; a failure is
                // only logged, so the remaining files are still attempted.
                if (javaFile.isDirectory()) {
                    GuavaFiles.deleteRecursively(javaFile);
                } else {
                    if (!javaFile.delete()) {
                        logger.info("Couldn't delete file: {}", javaFile);
                    }
                }
            } catch (IOException e) {
                logger.error("Couldn't clean up file {}", file, e);
            }
        }
        // The source is unmounted last, after its temporary files are gone.
        umountSource(packageInfo);
    }


    private static final Logger logger = LoggerFactory.getLogger(ManifestBasedDarImporter.class);

}
