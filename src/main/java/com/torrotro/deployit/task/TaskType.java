/*
 * Names every task kind; the first four are deployments, stored per environment.
 */
package com.torrotro.deployit.task;

public enum TaskType {
    INITIAL, UPGRADE, UNDEPLOY, ROLLBACK, INSPECTION, CONTROL
}
