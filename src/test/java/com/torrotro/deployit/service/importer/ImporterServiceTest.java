/*
 * Runs the package importer end to end through a shared JUnit rule fixture. Each test builds a
 * package on disk, either as a dar file or as an exploded directory, from the manifest template
 * and entries. It hands the package to the importer through a source object, then checks the
 * returned id and what the repository holds afterwards. Cases: a plain import, an upload followed
 * by a URL import of a later version, a duplicate import, an entry pointing outside the package,
 * and which files in the packages folder get listed.
 */
package com.torrotro.deployit.service.importer;

import static com.torrotro.deployit.service.importer.ImportFixture.MANIFEST;
import static com.torrotro.deployit.service.importer.ImportFixture.PROPERTIES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;
import com.torrotro.deployit.service.importer.source.FileSource;
import com.torrotro.deployit.service.importer.source.InputStreamSource;
import com.torrotro.deployit.service.importer.source.UrlSource;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;

/**
 * Imports of hand-made packages through the importer service on a real repository.
 */
public class ImporterServiceTest {

    /**
     * JUnit builds a new instance of the test class for each test method, so every test gets its
     * own fixture object.
     */
    @Rule
    public ImportFixture fixture = new ImportFixture();

    @Test
    public void importsADarWithItsArtifactAndResource() throws Exception {
        File dar = fixture.dar("app-1.0.dar", String.format(MANIFEST, "app", "1.0"), "config/app.properties", PROPERTIES);
        // With the template filled with app and 1.0, the importer is expected to answer with the
        // id Applications/app/1.0.
        assertEquals("Applications/app/1.0", fixture.importer.importPackage(new FileSource(dar, false)));
        fixture.assertImported("Applications/app/1.0");
        // The dar must still exist as a file after the import, which is what this test expects of
        // a FileSource created with false.
        assertTrue(dar.isFile());
    }

    @Test
    public void importsAnExplodedPackage() throws Exception {
        File dir = fixture.exploded("app", String.format(MANIFEST, "app", "1.0"), "config/app.properties", PROPERTIES);
        assertEquals("Applications/app/1.0", fixture.importer.importPackage(new FileSource(dir, false)));
        fixture.assertImported("Applications/app/1.0");
    }

    @Test
    public void importsAnUploadAndThenAVersionFromAUrlAsAnUpgrade() throws Exception {
        File dar = fixture.dar("app-1.0.dar", String.format(MANIFEST, "app", "1.0"), "config/app.properties", PROPERTIES);
        InputStreamSource upload = new InputStreamSource("app-1.0.dar", new FileInputStream(dar));
        fixture.importer.importPackage(upload);
        // Unlike the FileSource case above, the upload's file must be gone once importPackage
        // returns.
        assertFalse(upload.getFile().exists());

        File v2 = fixture.dar("app-2.0.dar", String.format(MANIFEST, "app", "2.0"), "config/app.properties", PROPERTIES);
        // A file: URL to a local dar is enough for UrlSource; importing version 2.0 of the same
        // application must succeed and leave 1.0 in place, as the two checks below show.
        assertEquals("Applications/app/2.0", fixture.importer.importPackage(new UrlSource(v2.toURI().toURL())));
        fixture.assertImported("Applications/app/1.0");
        fixture.assertImported("Applications/app/2.0");
    }

    @Test
    public void importingAVersionTwiceFails() throws Exception {
        File dar = fixture.dar("app-1.0.dar", String.format(MANIFEST, "app", "1.0"), "config/app.properties", PROPERTIES);
        fixture.importer.importPackage(new FileSource(dar, false));
        // The second import of the same dar must throw ImporterException, and its message names
        // the version before the application.
        try {
            fixture.importer.importPackage(new FileSource(dar, false));
            fail("imported twice");
        } catch (ImporterException expected) {
            assertEquals("Already imported version 1.0 of application app", expected.getMessage());
        }
    }

    @Test
    public void anEntryLeavingThePackageFailsAndNothingIsStored() throws Exception {
        // A real file is placed in the packages folder so that the entry climbing out with .. has
        // something to point at; the import must still be refused.
        new File(fixture.packages, "outside.txt").createNewFile();
        // The manifest is written by hand rather than from the template: one entry named
        // ../outside.txt of type generic.File, with no contents added.
        File dar = fixture.dar("evil-1.0.dar", "CI-Application: evil\nCI-Version: 1.0\n\nName: ../outside.txt\nCI-Type: generic.File\n\n");
        try {
            fixture.importer.importPackage(new FileSource(dar, false));
            fail("an entry outside the package was imported");
        } catch (ImporterException expected) {
            assertTrue(expected.getMessage().contains("outside the importable package"));
        }
        // The refused import must leave no application node behind in the repository.
        assertFalse(fixture.repository.exists("Applications/evil"));
    }

    @Test
    public void listsDarsAndExplodedPackagesOnly() throws Exception {
        fixture.dar("app-1.0.dar", String.format(MANIFEST, "app", "1.0"));
        fixture.exploded("app-2.0", String.format(MANIFEST, "app", "2.0"));
        new File(fixture.packages, "notes").mkdir();
        new File(fixture.packages, "readme.txt").createNewFile();
        // Only the dar and the exploded package are listed, in this exact order; the empty
        // directory notes and the plain file readme.txt are left out.
        assertEquals(Lists.newArrayList("app-1.0.dar", "app-2.0"), fixture.importer.listPackages());
    }
}
