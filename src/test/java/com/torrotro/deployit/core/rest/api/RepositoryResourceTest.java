/*
 * Exercises the repository endpoints over HTTP against one server started for the class: creating,
 * reading, updating, renaming, moving and deleting configuration items, plus a multipart artifact
 * upload and batch creation. The tests share one repository, so each works on its own ids and
 * creates any item it needs at its own start. Most calls go through admin with the status they
 * must answer. call is used where a test sets its own credentials or headers and reads the
 * response itself.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.TestServer.admin;
import static com.torrotro.deployit.TestServer.call;
import static com.torrotro.deployit.TestServer.read;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.Lists;
import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;

/**
 * The repository over REST, as admin: /deployit/repository.
 */
public class RepositoryResourceTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Creates a bare overthere.Host at the given id, expecting 201, and returns the response body.
     */
    static String host(String id) throws Exception {
        return admin("POST", "/deployit/repository/ci/" + id, "<ci type=\"overthere.Host\"/>", 201);
    }

    @Test
    public void createsAnEnvironmentWithAHostAndReadsItBack() throws Exception {
        host("Infrastructure/dev-host");
        // The host must exist before the environment that lists it as a member, and the creation
        // response already echoes that member reference.
        assertThat(admin("POST", "/deployit/repository/ci/Environments/Dev",
                "<ci type=\"udm.Environment\"><members><value>Infrastructure/dev-host</value></members></ci>", 201),
                containsString("<value>Infrastructure/dev-host</value>"));
        String env = admin("GET", "/deployit/repository/ci/Environments/Dev", null, 200);
        assertThat(env, containsString("<ci id=\"Environments/Dev\" type=\"udm.Environment\">"));
        assertThat(env, containsString("<members>"));
    }

    @Test
    public void createsAHostInADirectory() throws Exception {
        // The directory is created first so that the host's id can nest under it.
        admin("POST", "/deployit/repository/ci/Infrastructure/dir", "<ci type=\"core.Directory\"/>", 201);
        host("Infrastructure/dir/host");
        assertThat(admin("GET", "/deployit/repository/ci/Infrastructure/dir/host", null, 200),
                containsString("<ci id=\"Infrastructure/dir/host\" type=\"overthere.Host\""));
    }

    @Test
    public void updatesAProperty() throws Exception {
        host("Infrastructure/updated");
        // The PUT sends the whole item with the new tags and is expected to answer 201, not 200.
        admin("PUT", "/deployit/repository/ci/Infrastructure/updated", "<ci type=\"overthere.Host\"><tags><value>web</value></tags></ci>", 201);
        assertThat(admin("GET", "/deployit/repository/ci/Infrastructure/updated", null, 200), containsString("<value>web</value>"));
    }

    @Test
    public void renamesAndTellsWhatExists() throws Exception {
        host("Infrastructure/old-name");
        admin("GET", "/deployit/repository/exists/Infrastructure/old-name", null, 200);
        // newName is a plain name, not an id: the item keeps its parent, so old-name becomes
        // Infrastructure/new-name.
        assertThat(admin("POST", "/deployit/repository/rename/Infrastructure/old-name?newName=new-name", null, 200),
                containsString("id=\"Infrastructure/new-name\""));
        // After the rename the old id answers 404 on exists and the new one 200, so the item was
        // renamed rather than copied.
        admin("GET", "/deployit/repository/exists/Infrastructure/old-name", null, 404);
        admin("GET", "/deployit/repository/exists/Infrastructure/new-name", null, 200);
    }

    @Test
    public void movesIntoADirectory() throws Exception {
        admin("POST", "/deployit/repository/ci/Infrastructure/target", "<ci type=\"core.Directory\"/>", 201);
        host("Infrastructure/moved");
        // Unlike rename, move takes the full target id in newId, here placing the host inside the
        // directory created above.
        admin("POST", "/deployit/repository/move/Infrastructure/moved?newId=Infrastructure/target/moved", null, 200);
        admin("GET", "/deployit/repository/exists/Infrastructure/target/moved", null, 200);
        admin("GET", "/deployit/repository/exists/Infrastructure/moved", null, 404);
    }

    @Test
    public void aUserMovesNothingWhereHeMayNotEdit() throws Exception {
        admin("POST", "/deployit/repository/ci/Infrastructure/mine", "<ci type=\"core.Directory\"/>", 201);
        host("Infrastructure/mine/kept");
        // bob's permissions name only Infrastructure/mine, and the move's target lies outside it.
        TestServer.user("bob", "Infrastructure/mine", "read", "repo#edit");
        // call is used instead of admin so that bob's credentials are sent. The 403 is read from
        // the connection, and the next line confirms that the item stayed in place.
        assertEquals(403, call("POST", "/deployit/repository/move/Infrastructure/mine/kept?newId=Infrastructure/kept", "bob:secret", null).getResponseCode());
        admin("GET", "/deployit/repository/exists/Infrastructure/mine/kept", null, 200);
    }

    @Test
    public void deletesButNotWhatIsReferred() throws Exception {
        host("Infrastructure/member");
        host("Infrastructure/deleted");
        admin("POST", "/deployit/repository/ci/Environments/Referring",
                "<ci type=\"udm.Environment\"><members><value>Infrastructure/member</value></members></ci>", 201);
        // A host that no environment refers to is deleted with 204.
        admin("DELETE", "/deployit/repository/ci/Infrastructure/deleted", null, 204);
        admin("GET", "/deployit/repository/exists/Infrastructure/deleted", null, 404);
        // Infrastructure/member is listed in Environments/Referring, so deleting it answers 409
        // and it is kept.
        admin("DELETE", "/deployit/repository/ci/Infrastructure/member", null, 409);
        admin("GET", "/deployit/repository/exists/Infrastructure/member", null, 200);
    }

    @Test
    public void refusesToCreateTwice() throws Exception {
        host("Infrastructure/twice");
        admin("POST", "/deployit/repository/ci/Infrastructure/twice", "<ci type=\"overthere.Host\"/>", 409);
    }

    @Test
    public void answersAMissingRequiredPropertyWithItsMessage() throws Exception {
        admin("POST", "/deployit/repository/ci/Applications/App", "<ci type=\"udm.Application\"/>", 201);
        admin("POST", "/deployit/repository/ci/Applications/App/1.0", "<ci type=\"udm.DeploymentPackage\"><application>Applications/App</application></ci>", 201);
        // generic.Resource is posted without its value property. The 400 body names that property
        // in a validation message, and the next line shows that nothing was stored.
        assertThat(admin("POST", "/deployit/repository/ci/Applications/App/1.0/res", "<ci type=\"generic.Resource\"/>", 400),
                containsString("<validation-message property=\"value\">Value is required</validation-message>"));
        admin("GET", "/deployit/repository/exists/Applications/App/1.0/res", null, 404);
    }

    @Test
    public void createsAnArtifactWithItsFile() throws Exception {
        admin("POST", "/deployit/repository/ci/Applications/FileApp", "<ci type=\"udm.Application\"/>", 201);
        admin("POST", "/deployit/repository/ci/Applications/FileApp/1.0", "<ci type=\"udm.DeploymentPackage\"><application>Applications/FileApp</application></ci>", 201);
        String boundary = "----part";
        // The body is built by hand as multipart/form-data. It has an artifact part with the
        // item's XML and a data part with the file bytes, each opened by two dashes and the
        // boundary, with CRLF line ends and a closing boundary followed by two more dashes. The
        // boundary must match the one given in the Content-Type header below.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"artifact\"\r\nContent-Type: application/xml\r\n\r\n"
                + "<artifact type=\"generic.File\" filename=\"hello.txt\"/>\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"; filename=\"hello.txt\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                + "hello\r\n--" + boundary + "--\r\n";
        HttpURLConnection connection = call("POST", "/deployit/repository/ci/Applications/FileApp/1.0/hello", "admin:admin", null,
                "Content-Type", "multipart/form-data; boundary=" + boundary);
        // HttpURLConnection refuses getOutputStream unless doOutput is set first.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        // read is passed the expected status 201, and the returned XML must name the new artifact
        // with its type.
        assertThat(read(connection, 201), containsString("<artifact id=\"Applications/FileApp/1.0/hello\" type=\"generic.File\""));
        // the REST read carries no file (it reads without a work dir); the repository gives it with one
        WorkDir workDir = new WorkDirFactory().newWorkDir();
        Artifact artifact = RepositoryServiceHolder.getRepositoryService().read("Applications/FileApp/1.0/hello", workDir);
        // The \\A delimiter makes Scanner return the whole stream as one token, so the file must
        // hold exactly hello.
        assertEquals("hello", new Scanner(artifact.getFile().getInputStream(), "UTF-8").useDelimiter("\\A").next());
        // The stored file is named after the uploaded hello.txt, not after the item id hello.
        assertEquals("hello.txt", artifact.getFile().getName());
        workDir.delete();
    }

    @Test
    public void createsSeveralAtOnce() throws Exception {
        // Both hosts are created by a single POST to /deployit/repository/cis, which answers 201
        // once.
        String created = admin("POST", "/deployit/repository/cis",
                "<cis><ci id=\"Infrastructure/one\" type=\"overthere.Host\"/><ci id=\"Infrastructure/two\" type=\"overthere.Host\"/></cis>", 201);
        assertThat(created, containsString("Infrastructure/two"));
        admin("GET", "/deployit/repository/exists/Infrastructure/one", null, 200);
        assertThat(created, not(containsString("validation")));
        // an item that refers to a later one holds the very item the batch gives back
        ConfigurationItemDto env = new ConfigurationItemDto("Environments/Batch", "udm.Environment");
        env.setProperty("members", Lists.newArrayList("Infrastructure/batch-host"));
        // The environment comes first in the list and names the host that comes second; read keeps
        // the input order, so index 1 is the host.
        List<ConfigurationItem> read = new ConfigurationItemDtoReader().read(Lists.newArrayList(env, new ConfigurationItemDto("Infrastructure/batch-host", "overthere.Host")));
        assertSame(read.get(1), ((Environment) read.get(0)).getMembers().iterator().next());
    }
}
