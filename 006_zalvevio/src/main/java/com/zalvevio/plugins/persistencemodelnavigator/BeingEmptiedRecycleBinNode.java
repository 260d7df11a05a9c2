/*
 * Stands in for a recycle bin node while the bin is emptied, showing "Emptying <name>" on an
 * animated bar. done() gives the original node back to the parent through restoreNode.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.workbench.WorkbenchManager;

class BeingEmptiedRecycleBinNode extends AbstractProgressBarNode {
    private PersistenceStructureNode recycleBin;


    BeingEmptiedRecycleBinNode(WorkbenchManager manager, PersistenceModelNavigator navigator, PersistenceStructureNode recycleBin) {
        super(manager, recycleBin.getParent(), recycleBin.get(), recycleBin.treeModel, navigator);
        this.recycleBin = recycleBin;
        progressBar.setStringPainted(true);
        progressBar.setString("Emptying " + recycleBin.get().getName());
        progressBar.setIndeterminate(true);
    }

    public void done() {
        final PersistenceStructureNode orgRecycleBin = recycleBin;
        // The field is cleared before restoreNode runs so that a later cleanup of this node does
        // not also clean up the restored bin node.
        recycleBin = null;
        getParent().restoreNode(this, orgRecycleBin);
    }


    @Override
    public void cleanup() {
        super.cleanup();
        if (recycleBin != null) {
            recycleBin.cleanup();
        }
    }
}
