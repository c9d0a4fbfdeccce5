/*
 * Reads one hand-written JAR manifest into deployables and checks ids, references between entries,
 * ordered lists and maps. The text is parsed with java.util.jar.Manifest and wrapped in
 * DeployitJarManifest. Each test then turns one named section into a deployable under the package
 * Applications/app/1.0 through the reader. The static boot registers the test type Bundle once for
 * the class. Since JUnit creates a new instance per test method, pkg and the parsed manifest are
 * never shared between tests.
 */
package com.torrotro.deployit.service.importer.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;
import com.torrotro.deployit.plugin.generic.Resource;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How manifest entries become deployables: ids, references, collections and maps.
 */
public class ManifestReadingTest {

    /**
     * Its four properties cover a single reference, a list of references, a list of strings and a
     * string map; the tests read its private fields directly, which Java allows inside the same
     * top-level class.
     */
    @Metadata(description = "A deployable with every kind of property a manifest can fill")
    public static class Bundle extends BaseDeployable {
        @Property
        private Resource resource;
        @Property
        private List<Deployable> parts;
        @Property
        private List<String> ports;
        @Property
        private Map<String, String> settings;
    }

    /**
     * Each Name: line starts a section whose CI- attributes fill properties. conf/named sets
     * CI-Name other. The parts list refers to it by that name and to conf/ds by entry name. The
     * ports list is given out of order as 10, 2, 1. broken refers to an entry that does not exist.
     */
    private static final String MANIFEST = "CI-Application: app\nCI-Version: 1.0\n\n"
            + "Name: conf/ds\nCI-Type: generic.Resource\nCI-value: v\n\n"
            + "Name: conf/named\nCI-Type: generic.Resource\nCI-Name: other\nCI-value: w\n\n"
            + "Name: file.txt\nCI-Type: generic.File\n\n"
            + "Name: b\nCI-Type: reader.Bundle\nCI-resource: conf/ds\nCI-parts-EntryValue-1: other\nCI-parts-EntryValue-2: conf/ds\n"
            + "CI-ports-EntryValue-10: c\nCI-ports-EntryValue-2: b\nCI-ports-EntryValue-1: a\nCI-settings-Xms: 1g\nCI-settings-mode: fast\n\n"
            + "Name: broken\nCI-Type: reader.Bundle\nCI-resource: missing\n\n";

    private final DeployitJarManifest manifest;
    private final DeployableConfigurationItemReader reader;
    private final DeploymentPackage pkg = new DeploymentPackage();

    @BeforeClass
    public static void boot() {
        LocalBooter.boot();
        // Registers the test type so the sections typed reader.Bundle can be read.
        DescriptorRegistry.register(Bundle.class);
    }

    public ManifestReadingTest() throws Exception {
        manifest = new DeployitJarManifest(new Manifest(new ByteArrayInputStream(MANIFEST.getBytes(Charsets.UTF_8))));
        reader = new DeployableConfigurationItemReader(manifest);
        // The package id becomes the prefix of every id the reader gives out here.
        pkg.setId("Applications/app/1.0");
    }

    @Test
    public void theIdIsCiNameElseTheLastSegmentOfTheEntryName() {
        assertEquals("app", manifest.getApplicationName());
        assertEquals("1.0", manifest.getApplicationVersion());
        // conf/ds has no CI-Name, so its id ends with ds, the part after the last slash of the
        // entry name.
        assertEquals("Applications/app/1.0/ds", read("conf/ds").getId());
        // conf/named has CI-Name other, which is used instead of the entry name.
        assertEquals("Applications/app/1.0/other", read("conf/named").getId());
    }

    @Test
    public void referencesByEntryNameOrCiNameGetTheIdsOfTheReferencedItems() {
        Bundle bundle = (Bundle) read("b");
        assertEquals("Applications/app/1.0/ds", bundle.resource.getId());
        // parts[0] is written as other (a CI-Name) and parts[1] as conf/ds (an entry name); both
        // resolve to full ids.
        assertEquals("Applications/app/1.0/other", bundle.parts.get(0).getId());
        assertEquals("Applications/app/1.0/ds", bundle.parts.get(1).getId());
        try {
            // CI-resource: missing matches no entry name or CI-Name, so reading must throw
            // IncorrectArgumentException.
            read("broken");
            fail("a reference to a missing entry was read");
        } catch (IncorrectArgumentException expected) {
        }
    }

    @Test
    public void collectionsFollowTheirNumbersAndMapsTheirKeys() {
        Bundle bundle = (Bundle) read("b");
        // The list follows the numeric suffixes 1, 2, 10, not their order in the manifest and not
        // text order, which would put 10 before 2.
        assertEquals(Lists.newArrayList("a", "b", "c"), bundle.ports);
        // Each CI-settings-<key> attribute becomes one map entry; Map equality ignores order.
        assertEquals(ImmutableMap.of("Xms", "1g", "mode", "fast"), bundle.settings);
    }

    @Test
    public void onlyNonArtifactDeployablesAreResources() {
        // A generic.Resource entry counts as a middleware resource, while the generic.File entry,
        // an artifact, does not.
        assertTrue(reader.isMiddlewareResource(manifest.getEntry("conf/ds")));
        assertFalse(reader.isMiddlewareResource(manifest.getEntry("file.txt")));
    }

    /**
     * Each call reads the section afresh into the same package object.
     */
    private Deployable read(String entry) {
        return reader.readMiddlewareConfiguration(pkg, manifest.getEntry(entry));
    }
}
