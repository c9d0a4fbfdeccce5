/*
 * Checks over HTTP that the type registry is served twice, under /deployit/referencedata and
 * /deployit/metadata, with each pair of endpoints answering the same question in its own XML
 * element names. One server, started once for the class, serves every test, and each admin call
 * names the status it must answer with.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.TestServer.admin;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torrotro.deployit.TestServer;

/**
 * Types, permissions and orchestrators over REST, as admin: /deployit/referencedata and /deployit/metadata.
 */
public class ReferenceDataResourceTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void listsTheTypesThatAreNotVirtual() throws Exception {
        // The listing must hold concrete types such as udm.Environment and overthere.Host and
        // leave out base.BaseContainer, which the test treats as virtual.
        String descriptors = admin("GET", "/deployit/referencedata/descriptors", null, 200);
        assertThat(descriptors, containsString("<ci-descriptor type=\"udm.Environment\">"));
        assertThat(descriptors, containsString("<ci-descriptor type=\"overthere.Host\">"));
        assertThat(descriptors, not(containsString("type=\"base.BaseContainer\"")));
        // The metadata form names each element descriptor rather than ci-descriptor, and the match
        // stops after the type attribute.
        assertThat(admin("GET", "/deployit/metadata/type", null, 200), containsString("<descriptor type=\"overthere.Host\""));
    }

    @Test
    public void readsATypeWithItsProperties() throws Exception {
        String descriptor = admin("GET", "/deployit/referencedata/descriptor/udm.Environment", null, 200);
        assertThat(descriptor, containsString("<property-descriptor name=\"members\">"));
        assertThat(descriptor, containsString("<collectionMemberClassname>udm.Container</collectionMemberClassname>"));
        assertThat(admin("GET", "/deployit/metadata/type/udm.Environment", null, 200), containsString("<property-descriptor name=\"members\""));
    }

    @Test
    public void listsPermissionsAndOrchestrators() throws Exception {
        assertThat(admin("GET", "/deployit/referencedata/permissions", null, 200),
                containsString("<permission permissionName=\"deploy#initial\" level=\"CI\" root=\"Environments\"/>"));
        assertThat(admin("GET", "/deployit/metadata/permissions", null, 200), containsString("permissionName=\"repo#edit\""));
        // For orchestrators only the 200 status is checked; neither body is looked at.
        admin("GET", "/deployit/referencedata/orchestrators", null, 200);
        admin("GET", "/deployit/metadata/orchestrators", null, 200);
    }
}
