/*
 * Tests two rules behind deployment planning. DeploymentOperationCalculator compares a previous
 * and a next set of deployeds by id and value to choose an operation for each, and TypeCalculator
 * picks the most specific deployed type for a deployable type and a container type. The booter
 * runs once for the class because both tests build instances or types from registered descriptors.
 */
package com.torrotro.deployit.service.deployment;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.generic.DeployedFile;
import com.torrotro.deployit.plugin.generic.DeployedResource;
import com.torrotro.deployit.plugin.generic.File;
import com.torrotro.deployit.plugin.overthere.Host;

/**
 * The rules deployments rest on: which operation a deployed gets, and which deployed type a pair gets.
 */
public class DeploymentRulesTest {

    @BeforeClass
    public static void boot() {
        LocalBooter.boot();
    }

    @Test
    @SuppressWarnings("rawtypes")
    public void operationsFollowIdsAndValues() {
        // An upgrade specification builder with no previous or next application, used only to
        // collect the deltas the calculator adds.
        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().upgrade(null, null);
        // Previous and next sets are matched by id: "same" keeps value a (NOOP), "changed" goes
        // from a to b (MODIFY), "new" is only in next (CREATE) and "gone" only in previous
        // (DESTROY). The expected string fixes the order the deltas come out in.
        DeploymentOperationCalculator.calculate(builder,
                Sets.<Deployed>newLinkedHashSet(Arrays.<Deployed>asList(resource("same", "a"), resource("changed", "a"), resource("gone", "a"))),
                Sets.<Deployed>newLinkedHashSet(Arrays.<Deployed>asList(resource("same", "a"), resource("changed", "b"), resource("new", "a"))));
        assertEquals("[NOOP h/same, MODIFY h/changed, CREATE h/new, DESTROY h/gone]", builder.build().getDeltas().toString());
    }

    @Test
    public void mostSpecificDeployedTypeWins() {
        // The two nested test types are registered here, so their descriptors exist for the
        // calculator.
        DescriptorRegistry.register(LocalHost.class);
        DescriptorRegistry.register(DeployedLocalFile.class);
        TypeCalculator calculator = new TypeCalculator();
        assertEquals(Type.valueOf(DeployedFile.class), calculator.findMostSpecificDeployedTypeForDeployableAndContainerTypes(Type.valueOf(File.class), Type.valueOf(Host.class)));
        // For a File on LocalHost both DeployedFile and DeployedLocalFile fit; DeployedLocalFile
        // wins because its container type is the more specific one.
        assertEquals(Type.valueOf(DeployedLocalFile.class), calculator.findMostSpecificDeployedTypeForDeployableAndContainerTypes(Type.valueOf(File.class), Type.valueOf(LocalHost.class)));
    }

    /**
     * Builds a DeployedResource from its descriptor with id "h/" plus the name; the value goes
     * through the property descriptor, which is what the calculator compares.
     */
    private static DeployedResource resource(String name, String value) {
        DeployedResource deployed = DescriptorRegistry.getDescriptor(Type.valueOf(DeployedResource.class)).newInstance();
        deployed.setId("h/" + name);
        deployed.getType().getDescriptor().getPropertyDescriptor("value").set(deployed, value);
        return deployed;
    }

    /**
     * A Host subtype, used as a more specific container.
     */
    public static class LocalHost extends Host {
    }

    /**
     * A deployed type for File limited to LocalHost, competing with the generic DeployedFile.
     */
    public static class DeployedLocalFile extends BaseDeployed<File, LocalHost> {
    }
}
