/*
 * XML payload that DeploymentService passes back and forth while a deployment is prepared. Each
 * generate or validate call takes one and returns one with deployeds or validation messages filled
 * in.
 */
package com.torrotro.deployit.engine.api.dto;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.List;

/**
 * A deployment being prepared: the deployed application, its deployeds and the messages of the last validation.
 */
@XStreamAlias("deployment")
public class Deployment {

    public enum DeploymentType {
        INITIAL, UPDATE, UNDEPLOYMENT
    }

    /**
     * Written as an attribute of the deployment element.
     */
    @XStreamAsAttribute
    private DeploymentType deploymentType;

    private DeployedApplication deployedApplication;

    /**
     * Both lists start empty rather than null, so callers can add to them through the getters
     * without a null check.
     */
    private List<ConfigurationItem> deployeds = Lists.newArrayList();

    private List<ValidationMessage> validations = Lists.newArrayList();

    /**
     * Leaves both lists empty; deployeds and messages are added afterwards.
     */
    public Deployment(DeploymentType deploymentType, DeployedApplication deployedApplication) {
        this.deploymentType = deploymentType;
        this.deployedApplication = deployedApplication;
    }

    public DeploymentType getDeploymentType() {
        return deploymentType;
    }

    public DeployedApplication getDeployedApplication() {
        return deployedApplication;
    }

    /** Modifiable. */
    public List<ConfigurationItem> getDeployeds() {
        return deployeds;
    }

    /** Modifiable; empty when the deployment is valid. */
    public List<ValidationMessage> getValidations() {
        return validations;
    }
}
