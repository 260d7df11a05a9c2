/*
 * Stands in for a node that is awaiting deletion, first labelled "<name> awaiting deletion" and
 * later switched by setProgressIndeterminate to an animated "Deleting <name>" bar.
 * restoreOriginalNode puts the original node back, clears the reference to it and cleans this node
 * up.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a node for which there is deletion in progress
 *
 */
class DeleteProgressNode extends AbstractProgressBarNode {
    /**
     * Shared across all instances, this counter is incremented in the constructor for each node
     * whose model is remote and decremented in cleanup. Being atomic, it keeps increments and
     * decrements from different threads from being lost.
     */
    static final AtomicInteger SERVER_DELETIONS_IN_PROGRESS = new AtomicInteger(0);

    private PersistenceStructureNode nodeToBeDeleted;
    private final boolean originallyExpanded;
    private final boolean serverNode;


    DeleteProgressNode(WorkbenchManager manager, PersistenceStructureNode parent, PersistenceModelTreeModel treeModel, PersistenceModelNavigator navigator, PersistenceStructureNode nodeToBeDeleted, boolean expandedBefore) {
        super(manager, parent, nodeToBeDeleted.get(), treeModel, navigator);
        this.nodeToBeDeleted = nodeToBeDeleted;
        this.originallyExpanded = expandedBefore;
        progressBar.setStringPainted(true);
        progressBar.setString(nodeToBeDeleted.get().getName() + " awaiting deletion");
        serverNode = nodeToBeDeleted.get().getPersistenceModel().isRemote();
        if(serverNode) {
            SERVER_DELETIONS_IN_PROGRESS.incrementAndGet();
        }
    }

    void setProgressIndeterminate() {
        // Once this node has been cleaned up, neither the label nor the animation is changed.
        if(!isCleanedUp()) {
            progressBar.setString("Deleting " + nodeToBeDeleted.get().getName());
            progressBar.setIndeterminate(true);
        }
    }

    /**
     * @return the node this progress node stands in for, or null once it has been restored
     */
    PersistenceStructureNode getNodeToBeDeleted() {
        return nodeToBeDeleted;
    }

    public boolean wasExpanded() {
        return originallyExpanded;
    }

    public void restoreOriginalNode() {
        if(!isCleanedUp()) {
            getParent().restoreNode(this, nodeToBeDeleted);
            // The reference is cleared before cleanup so that cleanup does not also clean up the
            // node that was just restored.
            nodeToBeDeleted = null;
            cleanup();
        }
    }


    @Override
    public void cleanup() {
        super.cleanup();
        if(serverNode) {
            SERVER_DELETIONS_IN_PROGRESS.decrementAndGet();
        }
        if(nodeToBeDeleted != null) {
            nodeToBeDeleted.cleanup();
        }
    }
}
