/*
 * Execution step given an InspectionExecutionContext, so it can report discovered items.
 */
package com.torrotro.deployit.plugin.api.inspection;

import com.torrotro.deployit.plugin.api.execution.Step;

public interface InspectionStep extends Step<InspectionExecutionContext> {
}
