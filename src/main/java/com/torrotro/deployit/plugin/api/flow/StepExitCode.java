/*
 * Flow step outcome; DeploymentStepAdapter maps each non-SUCCESS Result to FAIL.
 */
package com.torrotro.deployit.plugin.api.flow;

public enum StepExitCode {
    SUCCESS, FAIL
}
