package com.torrotro.deployit.service.version.exporter;

import java.util.Map;
import java.util.jar.Manifest;

/**
 * Every add method ignores its arguments, and getManifest always returns null.
 */
public class XmlBasedManifestWriter implements ManifestWriter {

    @Override
    public void addHeader(final String application, final String version) {
    }

    @Override
    public void addResourceEntry(final String entryName, final String type, final Map<String, String> values) {
    }

    @Override
    public void addArtifactEntry(final String entryName, final String type, final Map<String, String> values) {
    }

    @Override
    public Manifest getManifest() {
        return null;
    }
}
