/*
 * Carries a deployment under a deployment root: an upgrade flag as an attribute, the deployed
 * application and its deployeds. The version and environment getters read those ids from the
 * deployed application's property values, so that item must be set before either is called.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A deployment being prepared: the deployed application (its version and environment as ids) and its deployeds.
 */
@XStreamAlias("deployment")
public class Deployment {

    @XStreamAsAttribute
    private boolean upgrade;

    private ConfigurationItemDto deployedApplication;

    /**
     * Starts empty for new instances; getDeployeds covers a null list after reading XML.
     */
    private List<ConfigurationItemDto> deployeds = Lists.newArrayList();

    public ConfigurationItemDto getDeployedApplication() {
        return deployedApplication;
    }

    public void setDeployedApplication(ConfigurationItemDto deployedApplication) {
        this.deployedApplication = deployedApplication;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public void setUpgrade(boolean upgrade) {
        this.upgrade = upgrade;
    }

    /** Read from XML without deployeds, the list is not set. */
    public List<ConfigurationItemDto> getDeployeds() {
        if (deployeds == null) {
            deployeds = Lists.newArrayList();
        }
        return deployeds;
    }

    public void setDeployeds(List<ConfigurationItemDto> deployeds) {
        // A null list is allowed; getDeployeds then creates a new one.
        this.deployeds = deployeds;
    }

    public void addAll(List<ConfigurationItemDto> moreDeployeds) {
        // Goes through getDeployeds so that a null list is created before the items are added.
        getDeployeds().addAll(moreDeployeds);
    }

    public String getVersion() {
        // Returns null when the deployed application has no version value; the value must be a
        // String.
        return (String) deployedApplication.getValues().get("version");
    }

    public String getEnvironment() {
        // Like getVersion, this requires a deployed application, returns null without an
        // environment value and expects a String.
        return (String) deployedApplication.getValues().get("environment");
    }
}
