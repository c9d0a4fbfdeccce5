package com.torrotro.deployit.plugin.api.inspection;

import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public interface InspectionExecutionContext extends ExecutionContext {

    /** Reports a configuration item found by the inspection. */
    void discovered(ConfigurationItem item);
}
