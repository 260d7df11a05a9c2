package com.zalvevio.client.thin.model.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The data objects that a query of the data locations found, best first, as the tree shows them.
 */
public class ModelQueryResults implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<CLCTreeItem> treeItems = new ArrayList<>();

    public ModelQueryResults() {
    }

    public List<CLCTreeItem> getTreeItems() {
        return treeItems;
    }

    public void setTreeItems(List<CLCTreeItem> treeItems) {
        this.treeItems = treeItems;
    }
}
