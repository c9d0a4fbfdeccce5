/*
 * Extends a step's readable state with queries and actions for skipping it.
 */
package com.torrotro.deployit.task;

public interface TaskStep extends TaskStepInfo {

    boolean canSkip();

    void skip();

    boolean isSkipped();

    void unskip();
}
