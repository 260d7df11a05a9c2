/*
 * Lists the three roles a server can take in a cluster: execution node, master node or single
 * server.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster;

public enum ServerState {
    EXECUTION_NODE, MASTER_NODE, SINGLE_SERVER;
}
