/*
 * Change kinds carried by Delta and DeltaSpecification, per deployed and overall.
 */
package com.torrotro.deployit.plugin.api.deployment.specification;

public enum Operation {
    CREATE, DESTROY, MODIFY, NOOP
}
