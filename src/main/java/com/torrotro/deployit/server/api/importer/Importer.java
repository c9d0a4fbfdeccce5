package com.torrotro.deployit.server.api.importer;

/**
 * Imports packages of one format. Implementations are found on the classpath and need a public
 * no-argument constructor.
 */
public interface Importer {

    boolean canHandle(ImportSource source);

    /** Reads the application name and version; nothing is imported yet. */
    PackageInfo preparePackage(ImportSource source, ImportingContext ctx);

    ImportedPackage importEntities(PackageInfo packageInfo, ImportingContext ctx);

    void cleanUp(PackageInfo packageInfo, ImportingContext ctx);
}
