/*
 * Alongside the usual node data, this node holds the transaction, the activity, the move flag and
 * the id of the structure it comes before, all fixed at construction. Plain getters return each
 * value unchanged.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * This node represents a copying (or moving) of an object.
 */
class CopyNode extends PersistenceStructureNode {

    private final String beforePersistenceStructureId;
    private final PersistenceTransaction trans;
    private final Activity activity;
    private final boolean move;

    /**
     * pStructure is used directly as this node's structure. None of the extra arguments is checked
     * for null.
     */
    CopyNode(WorkbenchManager manager, PersistenceStructureNode parent, PersistenceStructure pStructure, PersistenceModelTreeModel treeModel, PersistenceModelNavigator navigator, String beforeStructureId, PersistenceTransaction trans, Activity activity, boolean move) {
        super(manager, parent, pStructure, treeModel, navigator);
        this.beforePersistenceStructureId = beforeStructureId;
        this.trans = trans;
        this.activity = activity;
        this.move = move;
    }

    public PersistenceTransaction getTransaction() {
        return trans;
    }

    public String getBeforeStructureId() {
        return beforePersistenceStructureId;
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isMove() {
        return move;
    }
}
