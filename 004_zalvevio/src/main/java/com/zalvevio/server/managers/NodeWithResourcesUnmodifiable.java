/*
 * Exposes a NodeWithResourcesModifiable only through the NodeWithResources interface. Every
 * method, toString and toShortString included, is forwarded to the wrapped instance, so callers
 * read its current thread counts and node but get no mutating methods from this type.
 */
package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;

public class NodeWithResourcesUnmodifiable implements NodeWithResources {
    private NodeWithResourcesModifiable delegate;

    /**
     * No null check is made, so a null delegate fails only when a method is first called.
     */
    public NodeWithResourcesUnmodifiable(NodeWithResourcesModifiable delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getNumberOfConcurrentThreadsOnMachine() {
        return this.delegate.getNumberOfConcurrentThreadsOnMachine();
    }

    @Override
    public int getNumberOfThreadsUsed() {
        return this.delegate.getNumberOfThreadsUsed();
    }

    @Override
    public int getRemainingThreadsOnNode() {
        return this.delegate.getRemainingThreadsOnNode();
    }

    @Override
    public Node getNode() {
        return this.delegate.getNode();
    }

    @Override
    public String toString() {
        return this.delegate.toString();
    }

    @Override
    public String toShortString() {
        return this.delegate.toShortString();
    }
}
