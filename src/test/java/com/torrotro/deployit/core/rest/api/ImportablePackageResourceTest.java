/*
 * Imports packages over REST from the server's importablePackages directory, and exports and
 * downloads them. Setup points a shared ImportFixture at that directory and at the server's
 * repository. The fixture can then build .dar files or folders where the server lists them, and
 * check a version once it is imported. Each test uses its own application name, so versions never
 * clash across tests. The last test stores an archived task straight into the repository and reads
 * it back through the export endpoints.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.TestServer.admin;
import static com.torrotro.deployit.TestServer.call;
import static com.torrotro.deployit.TestServer.read;
import static com.torrotro.deployit.service.importer.ImportFixture.MANIFEST;
import static com.torrotro.deployit.service.importer.ImportFixture.PROPERTIES;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.service.importer.ImportFixture;
import com.torrotro.deployit.task.archive.ArchivedStep;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Packages imported over REST (/deployit/package) from the server's importablePackages/, by upload and from a URL;
 * a version exported (/deployit/export) and downloaded once (/deployit/download); archived tasks exported.
 */
public class ImportablePackageResourceTest {

    /** Only its package-making code and its check of an imported version, on the server's directory and repository. */
    private static final ImportFixture packages = new ImportFixture();

    /**
     * Runs once, after the server is up, so the fixture works on the same repository the server
     * uses.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        // Relative to the working directory, where the server looks for importable packages.
        packages.packages = new File("importablePackages");
        packages.packages.mkdirs();
        packages.repository = (JcrRepositoryService) RepositoryServiceHolder.getRepositoryService();
        packages.workDirs = new WorkDirFactory();
    }

    private static File dar(String app, String version) throws Exception {
        // Writes <app>-<version>.dar into the packages directory. Its manifest is MANIFEST filled
        // with the app and version, and its one entry is config/app.properties holding PROPERTIES.
        return packages.dar(app + "-" + version + ".dar", String.format(MANIFEST, app, version), "config/app.properties", PROPERTIES);
    }

    private static String importPackage(String file, int expectedStatus) throws Exception {
        return admin("POST", "/deployit/package/import/" + file, null, expectedStatus);
    }

    private static String upload(String file, byte[] data) throws Exception {
        // The body is the part header naming the field fileData and the file, then the raw bytes,
        // then the closing "--" + boundary + "--".
        String boundary = "----part";
        HttpURLConnection connection = call("POST", "/deployit/package/upload/" + file, "admin:admin", null,
                "Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileData\"; filename=\"" + file
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        return read(connection, 201);
    }

    private static String export(String versionId) throws Exception {
        String key = admin("POST", "/deployit/export/dar/" + versionId, null, 200);
        // The key must be 36 characters of lowercase hex and dashes; on failure the key itself is
        // the message.
        assertTrue(key, key.matches("[0-9a-f-]{36}"));
        return key;
    }

    private static byte[] download(String key) throws Exception {
        HttpURLConnection connection = call("GET", "/deployit/download/" + key, "admin:admin", null);
        assertEquals(200, connection.getResponseCode());
        // Reads the whole response body into memory.
        return ByteStreams.toByteArray(connection.getInputStream());
    }

    @Test
    public void listsAndImportsADarFromTheDirectory() throws Exception {
        dar("Listed", "1.0");
        assertThat(admin("GET", "/deployit/package", null, 200), containsString("<package>Listed-1.0.dar</package>"));
        // A successful import answers 201, and the body names the new version's id.
        assertThat(importPackage("Listed-1.0.dar", 201), containsString("Applications/Listed/1.0"));
        packages.assertImported("Applications/Listed/1.0");
    }

    @Test
    public void importsAnExplodedFolder() throws Exception {
        // A folder without the .dar ending is listed and imported under the folder's own name.
        packages.exploded("Exploded-1.0", String.format(MANIFEST, "Exploded", "1.0"), "config/app.properties", PROPERTIES);
        assertThat(admin("GET", "/deployit/package", null, 200), containsString("<package>Exploded-1.0</package>"));
        importPackage("Exploded-1.0", 201);
        packages.assertImported("Applications/Exploded/1.0");
    }

    @Test
    public void importsAnUpload() throws Exception {
        File dar = dar("Uploaded", "1.0");
        byte[] data = Files.toByteArray(dar);
        // The file is deleted first, so the import can only come from the uploaded bytes.
        dar.delete();
        assertThat(upload("Uploaded-1.0.dar", data), containsString("Applications/Uploaded/1.0"));
        packages.assertImported("Applications/Uploaded/1.0");
    }

    @Test
    public void importsFromAFileUrl() throws Exception {
        String url = dar("Fetched", "1.0").getAbsoluteFile().toURI().toString();
        // The request body is a file: URL to the .dar, which the server fetches itself.
        assertThat(admin("POST", "/deployit/package/fetch", url, 201), containsString("Applications/Fetched/1.0"));
        packages.assertImported("Applications/Fetched/1.0");
    }

    @Test
    public void importingAVersionTwiceIsAnError() throws Exception {
        dar("Twice", "1.0");
        importPackage("Twice-1.0.dar", 201);
        // The second import of the same version is refused with 400 and a message naming the
        // version and application.
        assertThat(importPackage("Twice-1.0.dar", 400), containsString("Already imported version 1.0 of application Twice"));
    }

    @Test
    public void aPathLeavingTheDirectoryIsAnError() throws Exception {
        // the server's firewall turns away ".." in a URL, so the path leaves through a link
        File outside = new File("outside");
        outside.mkdirs();
        Files.move(dar("Outside", "1.0"), new File(outside, "Outside-1.0.dar"));
        // The link inside importablePackages points outside it, so link/Outside-1.0.dar resolves
        // outside the directory while its URL has no "..".
        java.nio.file.Files.createSymbolicLink(new File(packages.packages, "link").toPath(), outside.getAbsoluteFile().toPath());
        assertThat(importPackage("link/Outside-1.0.dar", 400), containsString("is not located in directory"));
    }

    @Test
    public void version2ImportsAsAnUpgrade() throws Exception {
        dar("Upgraded", "1.0");
        dar("Upgraded", "2.0");
        importPackage("Upgraded-1.0.dar", 201);
        // A second version of an already imported application is accepted, and it is the one
        // checked.
        importPackage("Upgraded-2.0.dar", 201);
        packages.assertImported("Applications/Upgraded/2.0");
    }

    @Test
    public void exportingAVersionGivesADownloadKey() throws Exception {
        dar("Exported", "1.0");
        importPackage("Exported-1.0.dar", 201);
        export("Applications/Exported/1.0");
    }

    @Test
    public void theDownloadedDarImportsUnderAnotherName() throws Exception {
        dar("Original", "1.0");
        importPackage("Original-1.0.dar", 201);
        // The downloaded DAR is copied entry by entry. Only the manifest is changed, renaming the
        // application to Copy, so the re-import cannot clash with the Original version.
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(download(export("Applications/Original/1.0"))));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(copy);
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            // ZipInputStream reports end of stream at the end of each entry, so this reads exactly
            // the current entry.
            byte[] content = ByteStreams.toByteArray(in);
            if (entry.getName().equals("META-INF/MANIFEST.MF")) {
                content = new String(content, "UTF-8").replace("CI-Application: Original", "CI-Application: Copy").getBytes("UTF-8");
            }
            out.putNextEntry(new ZipEntry(entry.getName()));
            out.write(content);
        }
        // Closing writes the zip's central directory; without it the copy would not be a complete
        // archive.
        out.close();
        upload("Copy-1.0.dar", copy.toByteArray());
        packages.assertImported("Applications/Copy/1.0");
    }

    @Test
    public void theKeyWorksOnce() throws Exception {
        dar("Once", "1.0");
        importPackage("Once-1.0.dar", 201);
        String key = export("Applications/Once/1.0");
        download(key);
        // The key was used up by the first download, so a second one answers 404.
        admin("GET", "/deployit/download/" + key, null, 404);
    }

    @Test
    public void exportsTheArchivedTasksWithTheirSteps() throws Exception {
        // The repository service keeps its JcrTemplate in a private field, read here so the task
        // can be archived directly.
        Field template = JcrRepositoryService.class.getDeclaredField("jcrTemplate");
        template.setAccessible(true);
        ArchivedTask task = new ArchivedTask();
        task.setId("exported-task");
        // Metadata the archive stores along with the task, given as key and value pairs.
        for (String[] entry : new String[][]{{"taskType", "INITIAL"}, {"application", "App"}, {"version", "1.0"},
                {"environment", "Dev"}, {"environment_id", "Environments/Dev"}}) {
            task.getMetadata().put(entry[0], entry[1]);
        }
        task.setState(TaskExecutionState.DONE);
        task.setStartDate(new DateTime(2023, 3, 1, 10, 0, 0, 0));
        task.setCompletionDate(task.getStartDate().plusMinutes(1));
        task.setOwner("admin");
        ArchivedStep step = new ArchivedStep();
        step.setDescription("Copy the files");
        step.setState(StepExecutionState.DONE);
        step.setLog("copied");
        task.setSteps(Collections.<StepState>singletonList(step));
        task.setNrSteps(1);
        // Stores the task straight into the repository, so the export endpoints have something to
        // return.
        new JcrTaskArchive((JcrTemplate) template.get(RepositoryServiceHolder.getRepositoryService())).archive(task);

        assertThat(admin("GET", "/deployit/export/tasks", null, 200), containsString("<log>copied</log>"));
        // A range covering the task's start day finds it; a range a month later does not.
        assertThat(admin("GET", "/deployit/export/tasks/range?begin=2023-03-01&end=2023-03-02", null, 200), containsString("exported-task"));
        assertThat(admin("GET", "/deployit/export/tasks/range?begin=2023-04-01&end=2023-04-02", null, 200), not(containsString("exported-task")));
    }
}
