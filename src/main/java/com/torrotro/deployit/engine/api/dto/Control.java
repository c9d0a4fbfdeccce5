/*
 * XML payload that ControlService.prepare returns and createTask takes back to register the
 * control task.
 */
package com.torrotro.deployit.engine.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * A control task (by name) to run on a configuration item.
 */
@XStreamAlias("control")
public class Control {

    /**
     * Written as an XML attribute of the control element, not as a child element.
     */
    @XStreamAsAttribute
    private String controlName;

    /**
     * The item the control task runs on, written as a nested element.
     */
    private ConfigurationItem configurationItem;

    public Control(String controlName, ConfigurationItem configurationItem) {
        this.controlName = controlName;
        this.configurationItem = configurationItem;
    }

    public String getControlName() {
        return controlName;
    }

    public ConfigurationItem getConfigurationItem() {
        return configurationItem;
    }
}
