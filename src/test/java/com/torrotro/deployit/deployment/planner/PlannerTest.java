/*
 * Checks that Planner collects the steps each deployed contributes for its delta, sorts them by
 * order and records one checkpoint per delta that contributed steps. TestDeployed contributes no
 * steps for NOOP, two for DESTROY (order×4 and order) and one otherwise. The written plan and the
 * checkpoints are then compared with the expected sort.
 */
package com.torrotro.deployit.deployment.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

import java.io.StringWriter;
import java.util.List;

import org.junit.Test;

/**
 * The planner orders the contributed steps and takes each delta's last step as its checkpoint.
 */
public class PlannerTest {

    @Test
    public void ordersContributedStepsAndCheckpointsEachDelta() {
        TestDeployed old = new TestDeployed("old", 10);
        TestDeployed web = new TestDeployed("web", 20);
        // Three deltas in this order: destroy old, create web and a noOp for "same"; upgrade(null,
        // null) starts a specification with no previous or new deployment.
        DeltaSpecification spec = DeltaSpecificationBuilder.newSpecification().upgrade(null, null)
                .destroy(old).create(web).noOp(new TestDeployed("same", 5), new TestDeployed("same", 5)).build();

        Plan plan = new Planner().plan(spec);
        // Old (10) gives 40 "DESTROY old (2)" and 10 "DESTROY old", web gives 20; sorted 10, 20,
        // 40, each written as order, a tab and the description.
        assertEquals("10\tDESTROY old\n20\tCREATE web\n40\tDESTROY old (2)\n", plan.writePlan(new StringWriter()).toString());
        Delta destroy = spec.getDeltas().get(0);
        assertSame(destroy, plan.getCheckpoints().get(0).getDelta());
        // The destroy checkpoint is its order-40 step, last in the sorted plan although getSteps
        // returned it first.
        assertSame(plan.getSteps().get(2), plan.getCheckpoints().get(0).getStep());
        assertEquals(Operation.DESTROY, plan.getCheckpoints().get(0).getOperation());
        // Destroy and create only; the noOp contributed no steps and so gets no checkpoint.
        assertEquals(2, plan.getCheckpoints().size());
    }

    /**
     * A deployed that is its own step contributor, naming its steps by operation and name and
     * ordering them by a fixed number.
     */
    static class TestDeployed extends BaseDeployed<Deployable, Container> implements StepContributor {
        private final String name;
        private final int order;

        TestDeployed(String name, int order) {
            this.name = name;
            this.order = order;
        }

        public List<? extends Step> getSteps(Delta delta) {
            if (delta.getOperation() == Operation.NOOP) {
                return Lists.newArrayList();
            }
            // The operation's enum name plus the name, e.g. "CREATE web".
            String description = delta.getOperation() + " " + name;
            return delta.getOperation() == Operation.DESTROY
                    ? Lists.newArrayList(new TestStep(order * 4, description + " (2)"), new TestStep(order, description))
                    : Lists.newArrayList(new TestStep(order, description));
        }
    }

    static class TestStep implements Step {
        /**
         * The only value the plan's sort uses.
         */
        private final int order;
        private final String description;

        TestStep(int order, String description) {
            this.order = order;
            this.description = description;
        }

        public int getOrder() {
            return order;
        }

        public String getDescription() {
            return description;
        }

        public StepExitCode execute(ExecutionContext ctx) {
            return StepExitCode.SUCCESS;
        }
    }
}
