package com.torrotro.deployit.service.importer.reader;

import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.service.importer.ImporterException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * The META-INF/MANIFEST.MF of a package: the main attributes CI-Application and CI-Version name the
 * application and its version, and each named section is a deployable (see ManifestEntry).
 */
public class DeployitJarManifest {

    public static final String CI_PREFIX = DeployableConfigurationItemReader.CI;
    public static final String TYPE = DeployableConfigurationItemReader.TYPE_ATTRIBUTE_NAME;
    public static final String APPLICATION = CI_PREFIX + "Application";
    public static final String VERSION = CI_PREFIX + "Version";

    private final Manifest manifest;
    private final List<ManifestEntry> entries = Lists.newArrayList();

    DeployitJarManifest(Manifest manifest) {
        this.manifest = manifest;
        for (Map.Entry<String, Attributes> each : manifest.getEntries().entrySet()) {
            entries.add(new ManifestEntry(each.getKey(), each.getValue()));
        }
    }

    public static DeployitJarManifest readFromFile(TFile file) {
        InputStream in = null;
        try {
            in = new TFileInputStream(file);
            DeployitJarManifest manifest = new DeployitJarManifest(new Manifest(in));
            if (manifest.getApplicationName() == null || manifest.getApplicationVersion() == null) {
                throw new ImporterException("The manifest %s does not name the application (%s) and its version (%s)", file, APPLICATION, VERSION);
            }
            return manifest;
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot read the manifest " + file, e);
        } finally {
            Closeables.closeQuietly(in);
        }
    }

    public String getApplicationName() {
        return manifest.getMainAttributes().getValue(APPLICATION);
    }

    public String getApplicationVersion() {
        return manifest.getMainAttributes().getValue(VERSION);
    }

    public Collection<ManifestEntry> getEntries() {
        return entries;
    }

    /**
     * The entry of that name, else the one whose CI-Name it is (an exported DAR names an artifact's
     * entry after its file and refers to it by CI name); null when there is none.
     */
    public ManifestEntry getEntry(String name) {
        for (ManifestEntry entry : entries) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        for (ManifestEntry entry : entries) {
            if (name.equals(entry.getValue(DeployableConfigurationItemReader.NAME_ATTRIBUTE_NAME))) {
                return entry;
            }
        }
        return null;
    }
}
