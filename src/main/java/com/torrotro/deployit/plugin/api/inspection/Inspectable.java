package com.torrotro.deployit.plugin.api.inspection;

import java.util.List;

/**
 * Implemented by a configuration item type that can be inspected: it gives the steps that inspect the item.
 */
public interface Inspectable {

    List<InspectionStep> getInspectionSteps();
}
