/*
 * A JUnit rule that gives importer tests a repository in a temp folder, an admin logged in with
 * ROLE_ADMIN, and an ImporterServiceImpl reading the importable-packages folder of
 * DeployitConfiguration. before sets that folder on the configuration first, then hands it to the
 * importer, and exposes the folder the importer reports as packages, so helper output lands where
 * the importer looks. dar writes a package as a zip and exploded writes it as a folder, both from
 * a manifest and path/content pairs. assertImported reads a version back and checks what MANIFEST
 * and PROPERTIES describe.
 */
package com.torrotro.deployit.service.importer;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.torrotro.deployit.DeployitConfiguration;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.TestRepository;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.generic.Resource;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.PermissionHandler;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A Jackrabbit repository in a temp dir, an admin logged in, and the importer service reading the
 * importable-packages directory of the configuration; makes packages by hand.
 */
public class ImportFixture extends ExternalResource {

    /**
     * Takes the application name and version through its two %s. It declares config/app.properties
     * as a generic.File named config tagged web, and ds as a generic.Resource whose value holds a
     * placeholder and which is tagged db. Blank lines end each manifest section.
     */
    public static final String MANIFEST = "Manifest-Version: 1.0\nCI-Application: %s\nCI-Version: %s\n\n"
            + "Name: config/app.properties\nCI-Type: generic.File\nCI-Name: config\nCI-tags-EntryValue-1: web\n\n"
            + "Name: ds\nCI-Type: generic.Resource\nCI-value: jdbc:{{db.url}}\nCI-tags-EntryValue-1: db\n\n";
    /**
     * Content meant for config/app.properties; scanning it should find the placeholders db.url and
     * db.user.
     */
    public static final String PROPERTIES = "url={{db.url}}\nuser={{db.user}}\n";

    /**
     * Not a rule here, so before and after create and delete it by hand.
     */
    private final TemporaryFolder tmp = new TemporaryFolder();
    public JcrRepositoryService repository;
    public ImporterServiceImpl importer;
    public WorkDirFactory workDirs;
    public File packages;

    @Override
    protected void before() throws Throwable {
        LocalBooter.boot();
        // Must run before any newFolder call on the folder.
        tmp.create();
        JcrTemplate jcrTemplate = new JcrTemplate(TestRepository.start(tmp.newFolder("repo")));
        DeployitConfiguration.getInstance().setImportablePackagesPath(tmp.newFolder("importablePackages").getPath());
        repository = new JcrRepositoryService(jcrTemplate, PasswordEncrypter.getInstance());
        // The registration object is discarded; its constructor is relied on to put the enforcer
        // behind the permission handlers.
        new PermissionHandler.EnforcerRegistration(new PermissionEnforcer(jcrTemplate, new RoleService(jcrTemplate)));
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", "admin",
                Lists.newArrayList(new SimpleGrantedAuthority(PermissionEnforcer.ROLE_ADMIN))));

        importer = new ImporterServiceImpl(repository, new Validator());
        importer.setImportablePackageDirectory(new File(DeployitConfiguration.getInstance().getImportablePackagesPath()));
        importer.initImporters();
        // Taken from the importer, so packages written by dar and exploded go exactly where it
        // reads.
        packages = importer.getImportablePackageDirectory();
        workDirs = new WorkDirFactory(tmp.newFolder("work"));
    }

    @Override
    protected void after() {
        SecurityContextHolder.clearContext();
        TestRepository.stop();
        // Removes the repository, work and packages folders together.
        tmp.delete();
    }

    /** A zip in the packages directory holding META-INF/MANIFEST.MF and the given path, content pairs. */
    public File dar(String name, String manifest, String... files) throws Exception {
        // Writes the manifest entry first and then each path/content pair. The arguments after the
        // manifest must come in pairs; an odd count fails with an ArrayIndexOutOfBoundsException
        // on the last path.
        File dar = new File(packages, name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dar));
        zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        zip.write(manifest.getBytes(Charsets.UTF_8));
        for (int i = 0; i < files.length; i += 2) {
            zip.putNextEntry(new ZipEntry(files[i]));
            zip.write(files[i + 1].getBytes(Charsets.UTF_8));
        }
        // Closing writes the zip's central directory; without it the archive cannot be read.
        zip.close();
        return dar;
    }

    /** The same as a folder. */
    public File exploded(String name, String manifest, String... files) throws Exception {
        // Same layout as dar, but as plain files under a folder named name; write creates the
        // needed parent folders.
        File dir = new File(packages, name);
        write(new File(dir, "META-INF/MANIFEST.MF"), manifest);
        for (int i = 0; i < files.length; i += 2) {
            write(new File(dir, files[i]), files[i + 1]);
        }
        return dir;
    }

    /** The version holds the artifact "config" (file, placeholders, tags) and the resource "ds". */
    public void assertImported(String versionId) throws Exception {
        // A fresh work dir receives the artifact files when the version is read, and is deleted at
        // the end.
        WorkDir workDir = workDirs.newWorkDir();
        Map<String, Deployable> deployables = Maps.newHashMap();
        for (Deployable deployable : repository.<DeploymentPackage>read(versionId, workDir).getDeployables()) {
            deployables.put(deployable.getId(), deployable);
        }
        // Exactly two deployables are expected, with ids made from the version id plus the CI
        // names "config" and "ds".
        assertEquals(Sets.newHashSet(versionId + "/config", versionId + "/ds"), deployables.keySet());
        com.torrotro.deployit.plugin.generic.File artifact = (com.torrotro.deployit.plugin.generic.File) deployables.get(versionId + "/config");
        // The CI is named config, but its file keeps the name of its path in the package,
        // app.properties.
        assertEquals("app.properties", artifact.getFile().getName());
        // The content is stored unchanged, placeholders included; they are only listed, not
        // replaced.
        assertEquals(PROPERTIES, Files.toString(new File(artifact.getFile().getPath()), Charsets.UTF_8));
        assertEquals(Sets.newHashSet("db.url", "db.user"), artifact.getPlaceholders());
        assertEquals(Sets.newHashSet("web"), artifact.getTags());
        Resource resource = (Resource) deployables.get(versionId + "/ds");
        // The resource value keeps its {{db.url}} placeholder as text.
        assertEquals("jdbc:{{db.url}}", resource.getValue());
        assertEquals(Sets.newHashSet("db"), resource.getTags());
        workDir.delete();
    }

    /**
     * Creates the parent folders first, so nested paths such as META-INF/MANIFEST.MF can be
     * written.
     */
    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(content, file, Charsets.UTF_8);
    }
}
