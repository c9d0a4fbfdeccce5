/*
 * Feeds single output lines to InspectScriptExecutionStep.handleOutputLine and checks what lands
 * on the Inspected fixture, in the discovered list and in the error log. handle creates the step
 * once per test instance, and the step writes into the shared inspected object. Values are
 * URL-decoded after splitting, so %2C keeps a comma inside one list element and %3A keeps a colon
 * inside a map key.
 */
package com.torrotro.deployit.plugin.generic.step;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.plugin.api.inspection.InspectionExecutionContext;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The INSPECTED:/DISCOVERED: lines of an inspection script, as the step reads them.
 */
public class InspectScriptExecutionStepTest {

    /**
     * One property of each kind the step parses: string, int, boolean, CI reference, lists and
     * sets of strings and CIs, and a string map.
     */
    @Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
    public static class Inspected extends BaseContainer {
        @Property private String version;
        @Property private int port;
        @Property private boolean secure;
        @Property private Inspected parent;
        @Property private List<String> args;
        @Property private Set<Inspected> peers;
        @Property private List<Inspected> chain;
        @Property private Map<String, String> env;
    }

    @Metadata
    public static class Found extends BaseContainer {
        /**
         * A containment property: a discovered Found gets the inspected item as its owner.
         */
        @Property(asContainment = true) private Inspected owner;
    }

    private final Inspected inspected = new Inspected();
    private final List<String> errors = Lists.newArrayList();
    private final List<ConfigurationItem> discovered = Lists.newArrayList();
    private InspectScriptExecutionStep step;

    @BeforeClass
    public static void boot() {
        LocalBooter.boot();
    }

    /**
     * Returns the step's own answer, which is true when the line was applied to an item.
     */
    private boolean handle(String line) {
        if (step == null) {
            step = new InspectScriptExecutionStep(inspected, "none", null, null, "inspect");
        }
        // The context records only discovered items and error messages; output is dropped, and
        // attributes are neither stored nor returned.
        return step.handleOutputLine(line, new InspectionExecutionContext() {
            public void discovered(ConfigurationItem item) { discovered.add(item); }
            public void logOutput(String output) { }
            public void logError(String error) { errors.add(error); }
            public void logError(String error, Throwable t) { errors.add(error); }
            public Object getAttribute(String name) { return null; }
            public void setAttribute(String name, Object value) { }
        });
    }

    @Test
    public void setsEachKindOfProperty() {
        // %2F decodes to a slash and + decodes to a space, giving 1.0/beta 2.
        assertTrue(handle("INSPECTED:version=1.0%2Fbeta+2"));
        assertTrue(handle("INSPECTED:port=8080"));
        assertTrue(handle("INSPECTED:secure=true"));
        assertTrue(handle("INSPECTED:parent=Infrastructure%2Fp"));
        // tags is not declared on Inspected. The raw value is split on commas first, so a,b%2Cc
        // gives a and b,c.
        assertTrue(handle("INSPECTED:tags=a,b%2Cc"));
        assertTrue(handle("INSPECTED:args=-x,-y"));
        assertTrue(handle("INSPECTED:peers=Infrastructure%2Fa,Infrastructure%2Fb"));
        assertTrue(handle("INSPECTED:chain=Infrastructure%2Fb,Infrastructure%2Fa"));
        // Each entry is split at its colon, so x%3Ay:z gives the key x:y. The entry skipped has no
        // colon and is dropped without an error, as the empty error list shows.
        assertTrue(handle("INSPECTED:env=k:v,x%3Ay:z,skipped"));
        assertEquals("1.0/beta 2", inspected.version);
        assertEquals(8080, inspected.port);
        assertTrue(inspected.secure);
        assertEquals("Infrastructure/p", inspected.parent.getId());
        assertEquals(Sets.newHashSet("a", "b,c"), inspected.getTags());
        assertEquals(Lists.newArrayList("-x", "-y"), inspected.args);
        assertEquals(Sets.newHashSet("Infrastructure/a", "Infrastructure/b"), Sets.newHashSet(ids(inspected.peers)));
        assertEquals(Lists.newArrayList("Infrastructure/b", "Infrastructure/a"), ids(inspected.chain));
        // Ids in a List property become Inspected instances, in the order given.
        assertTrue(inspected.chain.get(0) instanceof Inspected);
        assertEquals(ImmutableMap.of("k", "v", "x:y", "z"), inspected.env);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void discoversAnItemUnderTheInspectedOne() {
        // The id before = is decoded, and the text after it is the type name, step.Found.
        assertTrue(handle("DISCOVERED:Infrastructure%2Fi%2Ff=step.Found"));
        Found found = (Found) discovered.get(0);
        assertEquals("Infrastructure/i/f", found.getId());
        assertSame(inspected, found.owner);
    }

    @Test
    public void reportsUnknownPropertiesAndTypesAndLeavesOtherLinesAlone() {
        assertFalse(handle("INSPECTED:nope=1"));
        assertFalse(handle("DISCOVERED:Infrastructure%2Fx=step.Nope"));
        // A prefix with no = and a line with no prefix both return false without logging, so only
        // the first two lines reach the error list.
        assertFalse(handle("INSPECTED without value"));
        assertFalse(handle("port=1"));
        assertEquals(Lists.newArrayList("Inspected unknown property nope", "Discovered item Infrastructure/x of unknown type step.Nope"), errors);
        assertTrue(discovered.isEmpty());
        // port=1 has no prefix, so port stays at its initial 0.
        assertEquals(0, inspected.port);
    }

    private static List<String> ids(Iterable<? extends ConfigurationItem> items) {
        List<String> ids = Lists.newArrayList();
        for (ConfigurationItem item : items) {
            ids.add(item.getId());
        }
        return ids;
    }
}
