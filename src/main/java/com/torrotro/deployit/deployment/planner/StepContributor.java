package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.flow.Step;

import java.util.List;

/**
 * Implemented by a deployed type whose changes take steps. The planner asks the delta's deployed (the previous
 * one for DESTROY) for the steps of that delta; they may be empty, e.g. for NOOP.
 */
public interface StepContributor {

    List<? extends Step> getSteps(Delta delta);
}
