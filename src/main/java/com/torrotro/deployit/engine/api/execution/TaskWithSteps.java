/*
 * A task state together with the state of each of its steps.
 */
package com.torrotro.deployit.engine.api.execution;

import java.util.List;

public interface TaskWithSteps extends TaskState {

    List<? extends StepState> getSteps();
}
