/*
 * Searches the repository over REST. Setup creates three tagged hosts (two under
 * Infrastructure/dc, one directly under Infrastructure) and an environment holding the third. A
 * user bob is also set up, with read rights on Infrastructure/dc only. Most checks count the ci-id
 * entries in a response; the rest look for substrings. Tests only read, so they do not depend on
 * each other's order.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.TestServer.admin;
import static com.torrotro.deployit.TestServer.call;
import static com.torrotro.deployit.TestServer.read;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torrotro.deployit.TestServer;

/**
 * Searches over REST, as admin: /deployit/query, on three hosts (web, web, db) and an environment under
 * Infrastructure/dc and Environments.
 */
public class QueryResourceTest {

    @BeforeClass
    public static void createItems() throws Exception {
        TestServer.start();
        // The directory must exist before hosts can be created under it.
        admin("POST", "/deployit/repository/ci/Infrastructure/dc", "<ci type=\"core.Directory\"/>", 201);
        // Creates all three hosts in one request; the tags are what the property and comparison
        // tests look at.
        admin("POST", "/deployit/repository/cis", "<cis>"
                + "<ci id=\"Infrastructure/dc/web-1\" type=\"overthere.Host\"><tags><value>web</value></tags></ci>"
                + "<ci id=\"Infrastructure/dc/web-2\" type=\"overthere.Host\"><tags><value>web</value></tags></ci>"
                + "<ci id=\"Infrastructure/db-1\" type=\"overthere.Host\"><tags><value>db</value></tags></ci></cis>", 201);
        admin("POST", "/deployit/repository/ci/Environments/Test",
                "<ci type=\"udm.Environment\"><members><value>Infrastructure/db-1</value></members></ci>", 201);
        // bob is granted read on Infrastructure/dc only, so db-1 and the environment stay hidden
        // from him.
        TestServer.user("bob", "Infrastructure/dc", "read");
    }

    static int count(String ids) {
        // Splitting on "<ci-id " leaves one piece before the first match. Two entries give three
        // pieces, so the count is 2, and a response with none gives one piece, so 0.
        return ids.split("<ci-id ").length - 1;
    }

    @Test
    public void listsATypeWithItsSubtypes() throws Exception {
        // All three hosts count as udm.Container, while the environment does not.
        String ids = admin("GET", "/deployit/query?typeName=udm.Container", null, 200);
        assertEquals(3, count(ids));
        assertThat(ids, containsString("<ci-id id=\"Infrastructure/dc/web-1\" type=\"overthere.Host\"/>"));
    }

    @Test
    public void listsByPage() throws Exception {
        assertEquals(2, count(admin("GET", "/deployit/query?typeName=overthere.Host&resultsPerPage=2", null, 200)));
        // Pages start at 0, so page 1 at 2 per page holds the one host left of three.
        assertEquals(1, count(admin("GET", "/deployit/query?typeName=overthere.Host&resultsPerPage=2&page=1", null, 200)));
    }

    @Test
    public void listsByPropertyValueParentAndName() throws Exception {
        // %3D is an encoded "=", so the property filter is tags=web, which matches two hosts.
        assertEquals(2, count(admin("GET", "/deployit/query?typeName=overthere.Host&property=tags%3Dweb", null, 200)));
        // Only direct children of Infrastructure/dc are listed, so db-1 under Infrastructure is
        // left out.
        assertThat(admin("GET", "/deployit/query?parent=Infrastructure/dc", null, 200), not(containsString("db-1")));
        assertEquals(2, count(admin("GET", "/deployit/query?parent=Infrastructure/dc", null, 200)));
        // %25 is an encoded "%", giving the pattern WEB-%. This matches web-1 and web-2, so the
        // match ignores case.
        assertEquals(2, count(admin("GET", "/deployit/query?namePattern=WEB-%25", null, 200)));
    }

    @Test
    public void readsSeveral() throws Exception {
        // The environment's members include db-1, so its value shows up in the response alongside
        // db-1's own item.
        String cis = admin("POST", "/deployit/query/read", "<ci-ids><ci-id id=\"Infrastructure/db-1\"/><ci-id id=\"Environments/Test\"/></ci-ids>", 200);
        assertThat(cis, containsString("<ci id=\"Infrastructure/db-1\" type=\"overthere.Host\">"));
        assertThat(cis, containsString("<value>Infrastructure/db-1</value>"));
    }

    @Test
    public void comparesWithAReference() throws Exception {
        String comparison = admin("GET", "/deployit/query/compare?reference=Infrastructure/db-1&id=Infrastructure/dc/web-1", null, 200);
        assertThat(comparison, containsString("<property name=\"tags\">"));
        // Differing property values are shown as bracketed collections, one per compared item.
        assertThat(comparison, containsString("<value>[db]</value>"));
        assertThat(comparison, containsString("<value>[web]</value>"));
    }

    @Test
    public void aUserComparesAndFindsOnlyWhatHeMayRead() throws Exception {
        // bob may read web-1 but not db-1, so comparing the two is refused with 403.
        assertEquals(403, call("GET", "/deployit/query/compare?reference=Infrastructure/dc/web-1&id=Infrastructure/db-1", "bob:secret", null).getResponseCode());
        String found = read(call("GET", "/deployit/query/search?typeName=overthere.Host&before=2999-01-01", "bob:secret", null), 200);
        // A search with a cut-off far in the future would return all three hosts, but bob only
        // gets the two under Infrastructure/dc.
        assertEquals(2, count(found));
        assertThat(found, not(containsString("db-1")));
    }

    @Test
    public void searchesByLastModification() throws Exception {
        assertEquals(3, count(admin("GET", "/deployit/query/search?typeName=overthere.Host&before=2999-01-01", null, 200)));
        // %2B is an encoded "+" in the time zone. Every host was modified after this early
        // cut-off, so none come back.
        assertEquals(0, count(admin("GET", "/deployit/query/search?typeName=overthere.Host&before=2000-01-01T00:00:00.000%2B0000", null, 200)));
    }
}
