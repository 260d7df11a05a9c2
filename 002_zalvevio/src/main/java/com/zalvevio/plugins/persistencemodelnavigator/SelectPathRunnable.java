/*
 * Walks one step down a list of string ids from a tree node. The id at index 1 is looked up among
 * fromNode's children, and expansion continues from that child through expandPath with the path
 * shortened by one. The notifier is called directly when the walk cannot go further.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import java.util.List;

class SelectPathRunnable implements Runnable {

    final List idPath;
    final PersistenceNode fromNode;
    final PersistenceModelNavigator.Notifier notifier;
    final boolean setSelection;
    final PersistenceModelNavigator navigator;

    SelectPathRunnable(final PersistenceModelNavigator navigator, final List idPath, final PersistenceNode fromNode, final PersistenceModelNavigator.Notifier notifier, final boolean setSelection) {
        this.navigator = navigator;
        this.idPath = idPath;
        this.fromNode = fromNode;
        this.notifier = notifier;
        this.setSelection = setSelection;
    }

    public void run() {

        if (idPath.size() > 1) {
            final String id = (String) idPath.get(1);
            final PersistenceNode child = this.fromNode.findChild(id);
            if (child != null) {
                // For the path [r, a, b], the code finds child a and calls expandPath with [a, b],
                // so the next step again treats index 0 as the current node.
                PersistenceModelNavigator.expandPath(navigator, child, idPath.subList(1, idPath.size()), this.notifier, this.setSelection);
            } else {
                // An unknown child id ends the walk early, but the notifier is still called so its
                // waiter is not left hanging.
                this.notifier.done();
            }
        } else {
            this.notifier.done();
        }
    }

}
