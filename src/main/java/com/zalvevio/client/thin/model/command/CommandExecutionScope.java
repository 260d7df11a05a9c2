/*
 * Lets a command report where in a cluster it should run and, for one scope, which node.
 */
package com.zalvevio.client.thin.model.command;

public interface CommandExecutionScope {

    CommandExecutionScope.ClusterExecutionScope getClusterExecutionScope();

    String getDedicatedSlaveNodeId();

    /**
     * Three scopes; implementations may also return null.
     */
    public enum ClusterExecutionScope {
        NO_SCOPE, EXECUTE_DEDICATED_SLAVE_NODE, EXECUTE_MASTER;
    }
}
