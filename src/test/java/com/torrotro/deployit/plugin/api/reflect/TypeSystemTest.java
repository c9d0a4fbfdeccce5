/*
 * Checks the type system that LocalBooter builds from @Metadata classes: type names, subtypes, a
 * deployed's type arguments, virtual flags, control tasks, and property descriptors that convert
 * whatever is set on them. The nested classes are fixtures that the boot registers next to the
 * platform's own types. Most tests read and write the shared file field through pd, which looks up
 * the descriptor afresh on each call.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.ImmutableMap;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.plugin.api.udm.ControlTask;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TypeSystemTest {

    public enum Mode { FAST, SLOW }

    @Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
    public static class TestHost extends BaseContainer {
    }

    @Metadata
    public static class TestFile extends BaseDeployable {
        @Property(defaultValue = "true") private boolean enabled;
        @Property private int port;
        @Property private Mode mode;
        @Property private List<String> args;
        @Property private Set<TestHost> hosts;
        @Property private Map<String, String> env;

        @ControlTask(description = "Says hello", attributes = "script=hello.sh")
        public List<Object> hello() {
            return new ArrayList<Object>();
        }
    }

    @Metadata
    public static class TestDeployedFile extends BaseDeployed<TestFile, TestHost> {
        @Property private TestHost backup;
    }

    private final TestFile file = DescriptorRegistry.getDescriptor(Type.valueOf(TestFile.class)).newInstance();

    @BeforeClass
    public static void boot() {
        LocalBooter.boot();
        // The repeated boot is part of the fixture: the tests below run against the registry as it
        // stands after a second call.
        LocalBooter.boot();
    }

    @Test
    public void registersEveryMetadataClassUnderPackageSegmentAndSimpleName() {
        // A type name is the last package segment plus the simple class name, so
        // ...udm.Environment becomes udm.Environment.
        assertEquals("udm.Environment", Type.valueOf(Environment.class).toString());
        assertTrue(DescriptorRegistry.exists(Type.valueOf("internal.Root")));
        assertTrue(DescriptorRegistry.exists(Type.valueOf("core.Directory")));
        // A nested fixture is named by its own simple name, not by its outer class: TestHost in
        // package reflect is reflect.TestHost.
        assertEquals(Metadata.ConfigurationItemRoot.INFRASTRUCTURE, DescriptorRegistry.getDescriptor("reflect.TestHost").getRoot());
    }

    @Test
    public void knowsSubtypesAndTheDeployedsTypeArguments() {
        Type deployed = Type.valueOf(TestDeployedFile.class);
        assertTrue(DescriptorRegistry.getSubtypes(Type.valueOf(Deployed.class)).contains(deployed));
        assertTrue(Type.valueOf(BaseDeployed.class).isSuperTypeOf(deployed));
        // isSuperTypeOf is strict; a type is not its own supertype.
        assertFalse(deployed.isSuperTypeOf(deployed));
        Descriptor descriptor = deployed.getDescriptor();
        assertEquals(Type.valueOf(TestFile.class), descriptor.getDeployableType());
        assertEquals(Type.valueOf(TestHost.class), descriptor.getContainerType());
        assertTrue(descriptor.getPropertyDescriptor("container").isAsContainment());
    }

    @Test
    public void virtualTypesAreMarkedOrAbstract() {
        assertTrue(DescriptorRegistry.getDescriptor("internal.Root").isVirtual());
        assertTrue(DescriptorRegistry.getDescriptor("base.BaseDeployed").isVirtual());
        assertFalse(DescriptorRegistry.getDescriptor("reflect.TestDeployedFile").isVirtual());
    }

    @Test
    public void listsControlTasks() {
        // The first control task is hello. Its fqn is the type name plus the method name, and the
        // attribute script=hello.sh becomes the map entry script to hello.sh.
        MethodDescriptor task = Type.valueOf(TestFile.class).getDescriptor().getControlTasks().iterator().next();
        assertEquals("reflect.TestFile.hello", task.getFqn());
        assertEquals("hello.sh", task.getAttributes().get("script"));
        assertEquals(new ArrayList<Object>(), task.invoke(file));
    }

    @Test
    public void setsDefaultsOnNewInstancesAndForMissingValues() {
        assertEquals(true, pd("enabled").get(file));
        pd("enabled").set(file, "false");
        // Setting null restores the default, so enabled goes back to true rather than keeping the
        // false set just before.
        pd("enabled").set(file, null);
        assertEquals(true, pd("enabled").get(file));
    }

    @Test
    public void convertsStringsForBooleanIntegerAndEnum() {
        pd("enabled").set(file, "false");
        // Strings are converted to the field type: "8080" becomes int 8080, and "SLOW" becomes
        // Mode.SLOW by constant name.
        pd("port").set(file, "8080");
        pd("mode").set(file, "SLOW");
        assertEquals(false, pd("enabled").get(file));
        assertEquals(8080, pd("port").get(file));
        assertEquals(Mode.SLOW, pd("mode").get(file));
    }

    @Test
    public void convertsAnyCollectionOrMapToTheFieldsCollectionType() {
        // A set given to a List field is copied into a list that keeps the set's iteration order,
        // a then b.
        pd("args").set(file, new LinkedHashSet<String>(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a", "b"), pd("args").get(file));
        Set<String> set = new HashSet<String>();
        // tags is not declared on TestFile and comes from a superclass. A value that already fits
        // the field type is stored as is, as the identity check shows.
        pd("tags").set(file, set);
        assertTrue(set == pd("tags").get(file));
        pd("env").set(file, ImmutableMap.of("k", "v"));
        assertEquals(ImmutableMap.of("k", "v"), pd("env").get(file));
    }

    @Test
    public void turnsIdsIntoReferencesOfTheReferencedType() {
        // Ids become instances of the element type, TestHost, with the id set, even though a List
        // is given to a Set field.
        pd("hosts").set(file, Arrays.asList("Infrastructure/h1"));
        TestHost host = (TestHost) ((Set<?>) pd("hosts").get(file)).iterator().next();
        assertEquals("Infrastructure/h1", host.getId());
        TestDeployedFile deployed = Type.valueOf(TestDeployedFile.class).getDescriptor().newInstance();
        PropertyDescriptor backup = deployed.getType().getDescriptor().getPropertyDescriptor("backup");
        backup.set(deployed, "Infrastructure/h2");
        // The name of a reference is the last segment of its id: Infrastructure/h2 gives h2.
        assertEquals("h2", ((TestHost) backup.get(deployed)).getName());
    }

    private static PropertyDescriptor pd(String name) {
        return Type.valueOf(TestFile.class).getDescriptor().getPropertyDescriptor(name);
    }
}
