/*
 * Handles the outcome of deleting one node during a chain of deletes over an array of nodes that
 * share one transaction. On either outcome the node is cleaned up. On success, and on any failure
 * other than OperationNotAllowedException, the chain continues by calling deleteNodes with the
 * counter plus one.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.VoidResultHandlerEventThread;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;

class DeleteResultHandler extends VoidResultHandlerEventThread {

    final PersistenceNode node;
    final PersistenceNode[] nodes;
    final PersistenceTransaction transaction;
    final int pathCounter;
    final PersistenceModelNavigator navigator;

    DeleteResultHandler(final PersistenceModelNavigator navigator, final PersistenceNode n, final PersistenceNode[] nArray, final PersistenceTransaction t, final int i) {
        this.navigator = navigator;
        this.node = n;
        this.nodes = nArray;
        this.transaction = t;
        this.pathCounter = i;
    }

    protected void handleResult() {
        node.cleanup();
        PersistenceModelNavigator.deleteNodes(navigator, this.nodes, transaction, this.pathCounter + 1);
    }

    /**
     * The failure dialog uses the node's structure name and is shown before the node is cleaned
     * up.
     */
    protected void handleException(final PersistenceException ex) {
        ((GuiExceptionHandler) navigator.manager.getExceptionHandlerRegister().getHandler(ex.getClass())).showOperationFailedDialog(navigator.tree, ex, "Delete operation failed", "Could not delete object " + node.getStructure().getName());
        node.cleanup();
        // A not-allowed failure ends the chain here, so deleteNodes is not called again for the
        // rest of the array.
        if (!(ex instanceof OperationNotAllowedException)) {
            PersistenceModelNavigator.deleteNodes(navigator, this.nodes, transaction, this.pathCounter + 1);
        }
    }

}
