/*
 * Models the machine the server runs on as an infrastructure container: it is its own host, always
 * connects locally, and derives its operating-system family from the file separator. The status
 * control task and the inspection each build one script step, and each gets a fresh variable map
 * holding the host under "host".
 */
package com.torrotro.deployit.plugin.overthere;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStepAdapter;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.inspection.Inspectable;
import com.torrotro.deployit.plugin.api.inspection.InspectionStep;
import com.torrotro.deployit.plugin.api.udm.ControlTask;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.generic.step.InspectScriptExecutionStep;
import com.torrotro.deployit.plugin.generic.step.ScriptExecutionStep;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.local.LocalConnection;

/**
 * A host, reached through a local connection: this machine, with its operating system. Its control task and its
 * inspection run the classpath scripts overthere/host/{status,inspect}.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, description = "A host, reached through a local connection")
public class Host extends BaseContainer implements HostContainer, Inspectable {

    /**
     * Marked as an inspection property, so discovery sets it rather than a user.
     */
    @Property(inspectionProperty = true, description = "The name of the host's operating system, found by discovery")
    private String osName;

    @Override
    public Host getHost() {
        // A host is its own host, so HostContainer code treats hosts and containers on hosts
        // alike.
        return this;
    }

    public OverthereConnection getConnection() {
        // Always the local connection, whatever the host's id or properties.
        return LocalConnection.getLocalConnection();
    }

    public OperatingSystemFamily getOs() {
        // A backslash separator means Windows; anything else, such as '/', is treated as Unix.
        return File.separatorChar == '\\' ? OperatingSystemFamily.WINDOWS : OperatingSystemFamily.UNIX;
    }

    @ControlTask(label = "Status", description = "Reports the host's name, operating system and the user the scripts run as")
    public List<Step> status() {
        // Order 0, and the step is wrapped in an adapter so it fits the deployment step list.
        return Lists.<Step>newArrayList(new DeploymentStepAdapter(new ScriptExecutionStep(0, "overthere/host/status", this, vars(), "Status of " + getId())));
    }

    /** Sets osName and discovers a generic.Container named after the machine. */
    @Override
    public List<InspectionStep> getInspectionSteps() {
        return Lists.<InspectionStep>newArrayList(new InspectScriptExecutionStep(this, "overthere/host/inspect", this, vars(), "Inspect " + getId()));
    }

    /**
     * Builds a new map on each call, so separate steps never share one variable map.
     */
    private Map<String, Object> vars() {
        Map<String, Object> vars = Maps.newHashMap();
        vars.put("host", this);
        return vars;
    }

    @Override
    public String toString() {
        // Prints as the id, which is null until setId is called.
        return getId();
    }
}
