/*
 * Imports a dar, exports that version again with ExporterService, and rewrites the application
 * name inside the exported manifest with TrueZIP. It then imports the result as a second
 * application. Success shows that the export carries a manifest and entries the importer accepts.
 */
package com.torrotro.deployit.service.version.exporter;

import static com.torrotro.deployit.service.importer.ImportFixture.MANIFEST;
import static com.torrotro.deployit.service.importer.ImportFixture.PROPERTIES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.service.importer.ImportFixture;
import com.torrotro.deployit.service.importer.source.FileSource;
import com.torrotro.overthere.local.LocalFile;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileOutputStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;

/**
 * An exported version imports again, under another application name, with the same deployables.
 */
public class ExporterServiceTest {

    @Rule
    public ImportFixture fixture = new ImportFixture();

    @Test
    public void anExportedDarImportsAgainUnderAnotherName() throws Exception {
        File dar = fixture.dar("app-1.0.dar", String.format(MANIFEST, "app", "1.0"), "config/app.properties", PROPERTIES);
        fixture.importer.importPackage(new FileSource(dar, false));
        WorkDir workDir = fixture.workDirs.newWorkDir();

        // The export lands in the work directory and is named from application and version:
        // app-1.0.dar.
        LocalFile exported = new ExporterService(fixture.repository, new XmlBasedManifestWriter()).exportDar("Applications/app/1.0", workDir);
        assertEquals("app-1.0.dar", exported.getName());
        assertTrue(new File(exported.getPath()).isFile());

        // TFile treats the dar as a virtual directory, so the manifest inside the archive can be
        // read and overwritten like a plain file.
        TFile manifestFile = new TFile(exported.getPath(), "META-INF/MANIFEST.MF");
        InputStream in = new TFileInputStream(manifestFile);
        Manifest manifest = new Manifest(in);
        in.close();
        assertEquals("app", manifest.getMainAttributes().getValue("CI-Application"));
        manifest.getMainAttributes().putValue("CI-Application", "copy");
        OutputStream out = new TFileOutputStream(manifestFile);
        manifest.write(out);
        out.close();
        // umount writes the pending changes back into the archive file; without it the importer
        // might still read the old manifest.
        TFile.umount(new TFile(exported.getPath()));

        // The same version 1.0 now belongs to copy, so it does not clash with the already imported
        // app 1.0.
        assertEquals("Applications/copy/1.0", fixture.importer.importPackage(new FileSource(new File(exported.getPath()), true)));
        fixture.assertImported("Applications/copy/1.0");
        // The test removes the work directory it created itself.
        workDir.delete();
    }
}
