package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.api.execution.StepState;

import java.util.Calendar;

/**
 * The older name of a step's state; getLastModificationDate returns a fresh Calendar on each call.
 */
public interface TaskStepInfo extends StepState {

    Calendar getLastModificationDate();
}
