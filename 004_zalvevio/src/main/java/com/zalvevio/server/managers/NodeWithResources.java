package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;

/**
 * A cluster node together with its thread capacity and current thread usage.
 */
public interface NodeWithResources {
    /**
     * The total number of threads available on the node.
     * @return number of threads.
     */
    public int getNumberOfConcurrentThreadsOnMachine();

    /**
     * The number of threads in use on the node.
     * @return number of threads used.
     */
    public int getNumberOfThreadsUsed();

    /**
     * The remaining threads on the node.
     * @return number of free threads remaining.
     */
    public int getRemainingThreadsOnNode();

    /**
     * The node itself.
     * @return the node.
     */
    public Node getNode();
    /**
     * Returns a short text form of the node.
     */
    public String toShortString();

}
