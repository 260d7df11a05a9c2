package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;

/**
 * A node with its thread capacity and the threads that running processes hold on it. Only the
 * ResourceManager changes it, under its own lock; everyone else gets the read-only version.
 */
public class NodeWithResourcesModifiable implements NodeWithResources {
    private final Node node;
    private final int numberOfConcurrentThreadsOnMachine;
    private int numberOfThreadsUsed;

    /**
     * A node sized from the processor count configured for it.
     */
    public NodeWithResourcesModifiable(Node node) {
        this(node, node.getMaxProcessorCount());
    }

    public NodeWithResourcesModifiable(Node node, int numberOfConcurrentThreadsOnMachine) {
        this.node = node;
        this.numberOfConcurrentThreadsOnMachine = numberOfConcurrentThreadsOnMachine;
        this.numberOfThreadsUsed = 0;
    }

    /**
     * A changed record of a known node: the threads in use on the previous record stay in use.
     */
    public NodeWithResourcesModifiable(Node node, NodeWithResourcesModifiable previous) {
        this(node, node.getMaxProcessorCount(), previous);
    }

    public NodeWithResourcesModifiable(Node node, int numberOfConcurrentThreadsOnMachine, NodeWithResourcesModifiable previous) {
        this(node, numberOfConcurrentThreadsOnMachine);
        if (previous != null) {
            this.numberOfThreadsUsed = previous.numberOfThreadsUsed;
        }
    }

    @Override
    public int getNumberOfConcurrentThreadsOnMachine() {
        return numberOfConcurrentThreadsOnMachine;
    }

    @Override
    public int getNumberOfThreadsUsed() {
        return numberOfThreadsUsed;
    }

    @Override
    public int getRemainingThreadsOnNode() {
        return numberOfConcurrentThreadsOnMachine - numberOfThreadsUsed;
    }

    @Override
    public Node getNode() {
        return node;
    }

    /**
     * @throws NotEnoughResources when fewer threads than asked for are free on the node.
     */
    public void requestThreadsForUse(int threads) throws NotEnoughResources {
        if (threads > getRemainingThreadsOnNode()) {
            throw new NotEnoughResources("Requested " + threads + " threads on " + toShortString() + ", but only " + getRemainingThreadsOnNode() + " are free");
        }
        numberOfThreadsUsed += threads;
    }

    public void releaseThreads(int threads) {
        numberOfThreadsUsed = Math.max(0, numberOfThreadsUsed - threads);
    }

    public NodeWithResources getUnmodifiableVersion() {
        return new NodeWithResourcesUnmodifiable(this);
    }

    @Override
    public String toShortString() {
        return node.getNodeGuid() + " (" + node.getServiceHost() + ":" + node.getServicePort() + ")";
    }

    @Override
    public String toString() {
        return "Node " + toShortString() + ", threads used " + numberOfThreadsUsed + " of " + numberOfConcurrentThreadsOnMachine;
    }
}
