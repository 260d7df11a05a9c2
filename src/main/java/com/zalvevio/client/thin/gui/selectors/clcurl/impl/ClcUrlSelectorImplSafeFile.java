/*
 * Specialises the base selector so that it browses the server's import/export files. The
 * constructor hands each argument to ClcUrlSelectorImpl unchanged. The base class then obtains its
 * tree through createTreeModel, which here supplies a ClcTreeModelSafeFile built from the given
 * constraints, selection model and load callback.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl.impl;

import java.util.List;

import com.google.gwt.view.client.SelectionModel;
import com.zalvevio.client.thin.gui.selectors.clcurl.ClcUrlSelectionListener;
import com.zalvevio.client.thin.gui.selectors.clcurl.TreeSelectionAcceptor;
import com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail.ClcTreeModel;
import com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail.ClcTreeModelSafeFile;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;

/**
 * A selector over the import/export files of the server.
 */
public class ClcUrlSelectorImplSafeFile extends ClcUrlSelectorImpl {

    /**
     * The preselected elements are data locations; callers hand over their parameter value lists.
     */
    @SuppressWarnings("unchecked")
    public ClcUrlSelectorImplSafeFile(ClcUrlSelectionListener listener, TreeSelectionAcceptor acceptor, List<?> preSelectedElements,
            ClcObjectTypeConstraints constraints, int maxNumber, boolean showOnlySingleTree) {
        // Because of erasure, the cast checks no element at runtime. A list that holds anything
        // other than ClcUrlParameter fails only later, where an element is read as one.
        super(listener, acceptor, (List<ClcUrlParameter>) preSelectedElements, constraints, maxNumber, showOnlySingleTree);
    }

    @Override
    protected ClcTreeModel createTreeModel(ClcObjectTypeConstraints constraints, SelectionModel.AbstractSelectionModel<CLCTreeItem> selectionModel,
            NodeLoaded<CLCTreeItem> callBack) {
        // The tree model gets the callback so it can report each node whose children have been
        // loaded.
        return new ClcTreeModelSafeFile(constraints, selectionModel, callBack);
    }
}
