package com.torrotro.deployit.service.version.exporter;

import com.torrotro.deployit.service.importer.reader.DeployitJarManifest;

import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.springframework.stereotype.Component;

/**
 * Builds the manifest that DeployitJarManifest reads: addHeader starts a new one, each entry
 * becomes a named section with CI-Type and its values under "CI-" plus their keys. The manifest
 * being built is kept per thread, so exports running at the same time do not mix.
 */
@Component
public class XmlBasedManifestWriter implements ManifestWriter {

    private final ThreadLocal<Manifest> manifest = new ThreadLocal<Manifest>();

    @Override
    public void addHeader(final String application, final String version) {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().putValue(DeployitJarManifest.APPLICATION, application);
        m.getMainAttributes().putValue(DeployitJarManifest.VERSION, version);
        manifest.set(m);
    }

    @Override
    public void addResourceEntry(final String entryName, final String type, final Map<String, String> values) {
        addEntry(entryName, type, values);
    }

    @Override
    public void addArtifactEntry(final String entryName, final String type, final Map<String, String> values) {
        addEntry(entryName, type, values);
    }

    private void addEntry(String entryName, String type, Map<String, String> values) {
        Attributes attributes = new Attributes();
        attributes.putValue(DeployitJarManifest.TYPE, type);
        for (Map.Entry<String, String> value : values.entrySet()) {
            attributes.putValue(DeployitJarManifest.CI_PREFIX + value.getKey(), value.getValue());
        }
        manifest.get().getEntries().put(entryName, attributes);
    }

    /** The manifest built since the last addHeader; the thread lets go of it. */
    @Override
    public Manifest getManifest() {
        Manifest m = manifest.get();
        manifest.remove();
        return m;
    }
}
