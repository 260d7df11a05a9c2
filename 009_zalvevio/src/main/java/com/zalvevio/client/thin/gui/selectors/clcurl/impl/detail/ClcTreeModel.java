package com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail;

import com.zalvevio.client.thin.gui.selectors.clcurl.impl.NodeLoaded;
import com.zalvevio.client.thin.helper.ResultHandler;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.SelectionModel;
import com.google.gwt.view.client.TreeViewModel;

import java.util.List;

/**
 * Abstract model for the CLCTree. 
 * 
 * Class contains references to
 * <ul>
 * <li>{@link SelectionModel} to know the current selected entities in the cellTree
 * <li>{@link ClcObjectTypeConstraints} Remember what to show in the cellTree
 * </ul>
 * 
 */
public abstract class ClcTreeModel implements TreeViewModel {

    private SelectionModel.AbstractSelectionModel<CLCTreeItem> selectionModel;
    private ClcObjectTypeConstraints typeConstraint;

    public ClcTreeModel(ClcObjectTypeConstraints filter, SelectionModel.AbstractSelectionModel<CLCTreeItem> selectionModel, NodeLoaded<CLCTreeItem> loadedCallBack) {
        super();
        this.selectionModel = selectionModel;
        this.typeConstraint = filter;
    }

            @Override
            public <T> TreeViewModel.NodeInfo<?> getNodeInfo(T value) {
                ListDataProvider<CLCTreeItem> dataProvider = new ListDataProvider<CLCTreeItem>();
                createCLCTree(value, dataProvider);
                ClcCell cell = new ClcCell();
                return new TreeViewModel.DefaultNodeInfo<CLCTreeItem>(dataProvider, cell, selectionModel, null);
            }

    protected abstract <T> void createCLCTree(T value, ListDataProvider<CLCTreeItem> dataProvider);

    @Override
    public boolean isLeaf(Object value) {
        CLCTreeItem current = (CLCTreeItem) value;
        //A null value is never a leaf.
        if (current == null) {
            return false;
        }
        return !current.isFolder();
    }

    /**
     * Sets the selection model used for new nodes.
     * @param selectionModel
     */
    public void setSelectionModel(SelectionModel.AbstractSelectionModel<CLCTreeItem> selectionModel) {
        this.selectionModel = selectionModel;
    }

    public void setBrowseFilter(ClcObjectTypeConstraints sel) {
        this.typeConstraint = sel;
    }

    public ClcObjectTypeConstraints getBrowseFilter() {
        return typeConstraint;
    }

    public abstract void fetchItems(List<ClcUrlParameter> listAsURL, ResultHandler<List<CLCTreeItem>> preselectListener);
}
