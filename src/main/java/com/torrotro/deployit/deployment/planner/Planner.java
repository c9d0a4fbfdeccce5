/*
 * Builds a Plan from a DeltaSpecification: it gathers steps per delta, sorts them, then scans them
 * to pick each delta's checkpoint. Deltas that contribute no steps get no checkpoint.
 */
package com.torrotro.deployit.deployment.planner;

import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Collects the steps that the deltas' deployeds contribute (see StepContributor) and orders them by getOrder();
 * steps of equal order keep the order of their deltas. A delta's checkpoint is its last step.
 */
@Component
public class Planner {

    public Plan plan(DeltaSpecification specification) {
        Plan plan = new Plan();
        // An identity map, so that two equal step objects from different deltas each keep their
        // own delta.
        Map<Step, Delta> deltaOfStep = new IdentityHashMap<Step, Delta>();
        for (Delta delta : specification.getDeltas()) {
            // A DESTROY delta has no new deployed, so its steps come from the previous one.
            Deployed<?, ?> deployed = delta.getOperation() == Operation.DESTROY ? delta.getPrevious() : delta.getDeployed();
            if (deployed instanceof StepContributor) {
                for (Step step : ((StepContributor) deployed).getSteps(delta)) {
                    plan.getSteps().add(step);
                    deltaOfStep.put(step, delta);
                }
            }
        }
        Collections.sort(plan.getSteps(), new Comparator<Step>() {
            @Override
            public int compare(Step s1, Step s2) {
                return s1.getOrder() < s2.getOrder() ? -1 : (s1.getOrder() == s2.getOrder() ? 0 : 1);
            }
        });
        // Insertion order follows each delta's first sorted step, and put overwrites, so each
        // delta ends up mapped to its last step: steps A(10), B(20), A(30) give A with 30, then B
        // with 20.
        Map<Delta, Step> lastStep = Maps.newLinkedHashMap();
        for (Step step : plan.getSteps()) {
            lastStep.put(deltaOfStep.get(step), step);
        }
        for (Map.Entry<Delta, Step> entry : lastStep.entrySet()) {
            plan.getCheckpoints().add(new Plan.Checkpoint(entry.getKey(), entry.getValue()));
        }
        return plan;
    }
}
