/*
 * Checks placeholder handling in two steps that share one source artifact. First the mustache
 * scanner scans a directory artifact for {{name}} placeholders. Then a derived artifact gets a
 * file proxy that holds a filled-in copy of that directory. Derived is a minimal DerivedArtifact
 * that only holds the source, the placeholder values and the file set on it.
 */
package com.torrotro.deployit.service.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.torrotro.deployit.engine.replacer.Placeholders;
import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Placeholders are found in a source artifact's file (not in a binary one) and filled in for a derived artifact
 * through its file proxy.
 */
public class PlaceholderReplacementTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The test sets the fields directly, and DerivedArtifactFile.create reads the source and
     * values back through the getters.
     */
    static class Derived extends BaseConfigurationItem implements DerivedArtifact<com.torrotro.deployit.plugin.generic.File> {
        com.torrotro.deployit.plugin.generic.File source;
        Map<String, String> placeholders;
        OverthereFile file;

        public com.torrotro.deployit.plugin.generic.File getSourceArtifact() {
            return source;
        }

        public Map<String, String> getPlaceholders() {
            return placeholders;
        }

        public OverthereFile getFile() {
            return file;
        }

        public void setFile(OverthereFile file) {
            this.file = file;
        }
    }

    @Test
    public void scansTextFilesAndFillsInTheDerivedFile() throws Exception {
        File dir = tmp.newFolder("app");
        // db.url appears twice and db.user once in double braces; {not} has single braces, so it
        // must be neither found nor replaced.
        Files.write("url={{db.url}} user={{db.user}} {not} {{db.url}}", new File(dir, "app.properties"), Charsets.UTF_8);
        // Six bytes that contain {{x}} but end in a zero byte; x must not appear among the found
        // placeholders.
        Files.write(new byte[] { '{', '{', 'x', '}', '}', 0 }, new File(dir, "app.bin"));
        com.torrotro.deployit.plugin.generic.File source = new com.torrotro.deployit.plugin.generic.File();
        source.setFile(LocalFile.valueOf(dir));
        Placeholders.scanPlaceholders(source, new MustachePlaceholderScanner());
        // The result is a set, so db.url, found twice, is listed once.
        assertEquals(Sets.newHashSet("db.url", "db.user"), source.getPlaceholders());
        assertTrue(MustachePlaceholderScanner.hasPlaceholders("a {{b}}"));
        assertFalse(MustachePlaceholderScanner.hasPlaceholders("a {b}"));

        Derived derived = new Derived();
        derived.source = source;
        // jdbc:$1 holds a dollar sign, which a regex replacement string would read as a group
        // reference; the check below expects it to arrive literally.
        derived.placeholders = ImmutableMap.of("db.url", "jdbc:$1");
        // The proxy's name follows the source directory, app.
        derived.setFile(DerivedArtifactFile.create(derived));
        assertEquals("app", derived.getFile().getName());
        File filled = new File(derived.getFile().getPath());
        // db.user has no value in the map, so it stays as {{db.user}}, while both db.url spots are
        // filled.
        assertEquals("url=jdbc:$1 user={{db.user}} {not} jdbc:$1", Files.toString(new File(filled, "app.properties"), Charsets.UTF_8));
        // The binary file is carried over with all six bytes.
        assertEquals(6, new File(filled, "app.bin").length());
    }
}
