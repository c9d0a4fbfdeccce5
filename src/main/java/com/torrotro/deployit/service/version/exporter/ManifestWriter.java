/*
 * Builds an export manifest in steps: ExporterService calls addHeader, then adds one entry per
 * deployable, then calls getManifest.
 */
package com.torrotro.deployit.service.version.exporter;

import java.util.Map;
import java.util.jar.Manifest;

public interface ManifestWriter {
    void addHeader(String application, String version);

    void addResourceEntry(String entryName, String type, Map<String, String> values);

    void addArtifactEntry(String entryName, String type, Map<String, String> values);

    Manifest getManifest();
}
