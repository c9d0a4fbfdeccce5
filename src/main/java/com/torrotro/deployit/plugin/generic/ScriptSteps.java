package com.torrotro.deployit.plugin.generic;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStepAdapter;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.generic.step.ScriptExecutionStep;
import com.torrotro.deployit.plugin.overthere.Host;

import java.util.List;
import java.util.Map;

/**
 * The steps of a generic deployed: for create, modify and destroy one ScriptExecutionStep running the classpath
 * script <scriptDir>/<operation> on its host, with "deployed" (and "previous" for modify) in its variables; none
 * for NOOP. Destroys run before modifies and creates.
 */
class ScriptSteps {

    static List<Step> of(BaseDeployed<?, Host> deployed, String scriptDir, Delta delta) {
        Operation operation = delta.getOperation();
        if (operation == Operation.NOOP) {
            return Lists.newArrayList();
        }
        int order = operation == Operation.DESTROY ? 40 : operation == Operation.MODIFY ? 50 : 60;
        String name = operation.name().toLowerCase();
        Map<String, Object> vars = Maps.newHashMap();
        vars.put("deployed", deployed);
        vars.put("previous", delta.getPrevious());
        String description = Character.toUpperCase(name.charAt(0)) + name.substring(1) + " " + deployed.getId();
        return Lists.<Step>newArrayList(new DeploymentStepAdapter(
                new ScriptExecutionStep(order, scriptDir + "/" + name, deployed.getContainer(), vars, description)));
    }
}
