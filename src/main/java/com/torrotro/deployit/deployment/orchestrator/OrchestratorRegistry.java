package com.torrotro.deployit.deployment.orchestrator;

import java.util.Collections;
import java.util.List;

/**
 * The names of the orchestrators a deployment can be planned with. The planner orders the steps of the deltas by
 * their order alone, so there is none to choose.
 */
public class OrchestratorRegistry {

    public static List<String> all() {
        return Collections.emptyList();
    }
}
