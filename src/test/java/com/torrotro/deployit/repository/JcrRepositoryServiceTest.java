/*
 * Runs JcrRepositoryService against a Jackrabbit repository that each test starts in its own
 * temporary folder and stops afterwards, so no data carries over between tests. ci builds CIs
 * through their descriptors, and they are written, read, renamed, moved, deleted and searched
 * through the service. Artifact data passes through work directories from WorkDirFactory. The
 * tests pin the service's rules: stale updates, deletes of referenced items, creates under a
 * parent that does not exist and moves out of a root are refused, search parameters filter and
 * page, and encrypted values are stored encrypted and read back as plain text.
 */
package com.torrotro.deployit.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.TestRepository;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.EncryptedDictionary;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.generic.DeployedFile;
import com.torrotro.deployit.plugin.generic.DeployedResource;
import com.torrotro.deployit.plugin.generic.Resource;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.local.LocalFile;

/**
 * The repository jobs through JcrRepositoryService on a Jackrabbit repository in a temp dir.
 */
public class JcrRepositoryServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private JcrTemplate jcrTemplate;
    private JcrRepositoryService repository;
    private WorkDirFactory workDirs;

    @BeforeClass
    public static void boot() {
        LocalBooter.boot();
    }

    @Before
    public void startRepository() throws Exception {
        jcrTemplate = new JcrTemplate(TestRepository.start(tmp.newFolder("repo")));
        repository = new JcrRepositoryService(jcrTemplate, PasswordEncrypter.getInstance());
        workDirs = new WorkDirFactory(tmp.newFolder("work"));
    }

    @After
    public void stopRepository() {
        TestRepository.stop();
    }

    @Test
    public void createReadAndUpdate() {
        Host host = ci(Host.class, "Infrastructure/host");
        host.getTags().add("web");
        Environment env = ci(Environment.class, "Environments/Dev");
        env.getMembers().add(host);
        // Both items go in one create call, and the environment's members refer to the host.
        repository.create(host, env);

        // Reading the environment resolves its members into Host objects with their own
        // properties, such as the tags.
        Host member = (Host) Iterables.getOnlyElement(repository.<Environment>read("Environments/Dev").getMembers());
        assertEquals("Infrastructure/host", member.getId());
        assertEquals(Sets.newHashSet("web"), member.getTags());

        member.getTags().add("db");
        repository.update(member);
        assertEquals(Sets.newHashSet("web", "db"), repository.<Host>read("Infrastructure/host").getTags());
        // Version history keeps the state from before the update, so entry 0 still has only web.
        assertEquals(Sets.newHashSet("web"), repository.<Host>getVersionHistory("Infrastructure/host").get(0).getTags());
        try {
            // member has already gone through one update, yet a second update of the same object
            // is refused. A caller must read again before each further update.
            repository.update(member);
            fail("a copy read before the last update was written");
        } catch (ItemConflictException expected) {
        }
    }

    @Test
    public void renameAndMoveIntoADirectory() {
        repository.create(ci(Directory.class, "Infrastructure/dir"), ci(Host.class, "Infrastructure/host"));
        // rename takes only the new last segment, so the id becomes Infrastructure/web.
        repository.rename("Infrastructure/host", "web");
        assertFalse(repository.exists("Infrastructure/host"));

        // move takes the full new id; the target directory was created above.
        repository.move(repository.read("Infrastructure/web"), "Infrastructure/dir/web");
        assertEquals("Infrastructure/dir/web", repository.read("Infrastructure/dir/web").getId());
        assertFalse(repository.exists("Infrastructure/web"));
        try {
            // A move that leaves the Infrastructure root is refused with
            // IncorrectArgumentException.
            repository.move(repository.read("Infrastructure/dir/web"), "Environments/web");
            fail("a host was moved out of Infrastructure");
        } catch (IncorrectArgumentException expected) {
        }
    }

    @Test
    public void deletingAReferencedCiIsRefused() {
        Host host = ci(Host.class, "Infrastructure/host");
        Environment env = ci(Environment.class, "Environments/Dev");
        env.getMembers().add(host);
        repository.create(host, env);
        try {
            // The environment still lists the host, so the delete is refused and the host stays.
            repository.delete("Infrastructure/host");
            fail("a host still in an environment was deleted");
        } catch (ItemInUseException expected) {
        }
        assertTrue(repository.exists("Infrastructure/host"));
        // a property of a CI is no CI
        assertFalse(repository.exists("Environments/Dev/members"));

        // Deleting the referring item and the referred item in one call succeeds.
        repository.delete("Environments/Dev", "Infrastructure/host");
        assertFalse(repository.exists("Infrastructure/host"));
        assertFalse(repository.exists("Environments/Dev"));
    }

    @Test
    public void creatingTwiceOrUnderAMissingParentIsRefused() {
        repository.create(ci(Host.class, "Infrastructure/host"));
        try {
            repository.create(ci(Host.class, "Infrastructure/host"));
            fail("created twice");
        } catch (ItemAlreadyExistsException expected) {
        }
        try {
            // Applications/none was never created, so the package has no parent.
            repository.create(ci(DeploymentPackage.class, "Applications/none/1.0"));
            fail("created under a missing parent");
        } catch (IncorrectArgumentException expected) {
            assertTrue(expected.getMessage().endsWith("The parent does not exist"));
        }
    }

    @Test
    public void artifactDataRoundTripsAndItsDeployedKeepsItInUse() throws Exception {
        Host host = ci(Host.class, "Infrastructure/host");
        repository.create(ci(Application.class, "Applications/app"), ci(DeploymentPackage.class, "Applications/app/1.0"), host);
        WorkDir upload = workDirs.newWorkDir();
        LocalFile data = upload.newFile("app.txt");
        Files.write("hello", new java.io.File(data.getPath()), Charsets.UTF_8);
        com.torrotro.deployit.plugin.generic.File file = ci(com.torrotro.deployit.plugin.generic.File.class, "Applications/app/1.0/app");
        file.setFile(data);
        repository.create(file);
        // The upload folder is gone before the read, so the data checked below must come from the
        // repository.
        upload.delete();

        WorkDir workDir = workDirs.newWorkDir();
        // Reading with a work dir puts the artifact data there; getApplication returns the
        // application the package lies under.
        DeploymentPackage pkg = repository.read("Applications/app/1.0", workDir);
        assertEquals("Applications/app", pkg.getApplication().getId());
        com.torrotro.deployit.plugin.generic.File read = (com.torrotro.deployit.plugin.generic.File) Iterables.getOnlyElement(pkg.getDeployables());
        assertEquals("app.txt", read.getFile().getName());
        assertEquals("hello", Files.toString(new java.io.File(read.getFile().getPath()), Charsets.UTF_8));
        workDir.delete();

        // No id is set. IdGenerator derives it from the container id and the deployable name:
        // Infrastructure/host plus app.
        DeployedFile deployed = ci(DeployedFile.class, null);
        deployed.setDeployable(read);
        deployed.setContainer(host);
        assertEquals("Infrastructure/host/app", IdGenerator.generateId(deployed));
        // The read below finds the deployed under the generated id.
        repository.create(deployed);
        DeployedFile readDeployed = repository.read("Infrastructure/host/app");
        assertEquals("Applications/app/1.0/app", readDeployed.getDeployable().getId());
        assertEquals("Infrastructure/host", readDeployed.getContainer().getId());
        try {
            // The deployed refers to the package's file, so the package counts as in use.
            repository.delete("Applications/app/1.0");
            fail("a package whose file is deployed was deleted");
        } catch (ItemInUseException expected) {
        }
    }

    @Test
    public void listByTypeWithSubtypesPageParentNamePropertyAndDate() throws Exception {
        repository.create(ci(Directory.class, "Infrastructure/dir"), ci(Host.class, "Infrastructure/Alpha"), ci(Host.class, "Infrastructure/beta"));
        // The pauses place between after the first three creates and before the later ones, so
        // setBefore(between) can tell the two groups apart.
        Thread.sleep(20);
        Calendar between = Calendar.getInstance();
        Thread.sleep(20);
        repository.create(ci(Host.class, "Infrastructure/dir/gamma"), ci(Application.class, "Applications/app"), ci(DeploymentPackage.class, "Applications/app/1.0"));
        Resource r1 = resource("Applications/app/1.0/r1", "Alpha-Value");
        repository.create(r1, resource("Applications/app/1.0/r2", "other"));
        DeployedResource deployed = ci(DeployedResource.class, "Infrastructure/Alpha/r1");
        deployed.setDeployable(r1);
        repository.create(deployed);

        Type container = Type.valueOf(Container.class);
        // A search by Container includes its subtype Host; the Directory is not in the result.
        assertEquals(ids("Infrastructure/Alpha", "Infrastructure/beta", "Infrastructure/dir/gamma"), list(new SearchParameters().setType(container)));
        // With two results per page, page 1 is the second page and holds only the third of the
        // three containers.
        assertEquals(ids("Infrastructure/dir/gamma"), list(new SearchParameters().setType(container).setResultsPerPage(2).setPage(1)));
        // setParent returns the item under Infrastructure/dir.
        assertEquals(ids("Infrastructure/dir/gamma"), list(new SearchParameters().setParent("Infrastructure/dir")));
        // The name pattern ignores case, and % is a wildcard, so B% matches beta.
        assertEquals(ids("Infrastructure/beta"), list(new SearchParameters().setType(container).setName("B%")));
        assertEquals(ids("Infrastructure/Alpha", "Infrastructure/beta"), list(new SearchParameters().setType(container).setBefore(between)));
        Type resource = Type.valueOf(Resource.class);
        // Property values match the same way, so ALPHA% matches Alpha-Value.
        assertEquals(ids("Applications/app/1.0/r1"), list(new SearchParameters().setType(resource).addProperty("value", "ALPHA%")));
        assertEquals(ids("Applications/app/1.0/r2"), list(new SearchParameters().setType(resource).addProperty("value", "other")));
        // A reference property is matched by the id of the item it refers to.
        assertEquals(ids("Infrastructure/Alpha/r1"), list(new SearchParameters().setType(Type.valueOf(DeployedResource.class)).addProperty("deployable", "Applications/app/1.0/r1")));
        try {
            // members is a set of CIs, and searching on it throws IllegalArgumentException.
            list(new SearchParameters().setType(Type.valueOf(Environment.class)).addProperty("members", "Infrastructure/Alpha"));
            fail("a set of CIs was queried");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void encryptedValuesAreStoredEncryptedAndReadBackPlain() {
        EncryptedDictionary dictionary = ci(EncryptedDictionary.class, "Environments/secrets");
        MapStringStringView entries = new MapStringStringView();
        entries.put("password", new EncryptedStringValue("secret"));
        entries.put("user", "bob");
        dictionary.setEntries(entries);
        repository.create(dictionary);

        // Reads the raw JCR values of the entries property directly, without going through the
        // service.
        List<String> stored = jcrTemplate.execute(new JcrCallback<List<String>>() {
            @Override
            public List<String> doInJcr(Session session) throws RepositoryException {
                List<String> values = Lists.newArrayList();
                for (Value value : session.getNode("/Environments/secrets").getProperty("entries").getValues()) {
                    values.add(value.getString());
                }
                return values;
            }
        });
        assertTrue(stored.contains("user=bob"));
        // Each stored value is a key=value string, and the password is stored with a {b64} prefix
        // instead of the plain secret.
        assertTrue(stored.get(0).startsWith("password={b64}"));

        MapStringStringView read = (MapStringStringView) repository.<EncryptedDictionary>read("Environments/secrets").getEntries();
        // get returns the plain text, while the wrapped map still holds an EncryptedStringValue
        // for password and a plain value for user.
        assertEquals("secret", read.get("password"));
        assertTrue(read.getWrapped().get("password") instanceof EncryptedStringValue);
        assertFalse(read.getWrapped().get("user") instanceof EncryptedStringValue);
    }

    /**
     * Creating through the descriptor applies property defaults. The id may be null, as it is for
     * the deployed file whose id is generated.
     */
    private <T extends ConfigurationItem> T ci(Class<T> type, String id) {
        T ci = DescriptorRegistry.getDescriptor(Type.valueOf(type)).newInstance();
        ci.setId(id);
        return ci;
    }

    private Resource resource(String id, String value) {
        Resource resource = ci(Resource.class, id);
        resource.setValue(value);
        return resource;
    }

    /**
     * Collects the ids of the search results in the order the service returns them.
     */
    private List<String> list(SearchParameters parameters) {
        List<String> ids = Lists.newArrayList();
        for (ConfigurationItemData data : repository.list(parameters)) {
            ids.add(data.getId());
        }
        return ids;
    }

    private static List<String> ids(String... ids) {
        return Lists.newArrayList(ids);
    }
}
