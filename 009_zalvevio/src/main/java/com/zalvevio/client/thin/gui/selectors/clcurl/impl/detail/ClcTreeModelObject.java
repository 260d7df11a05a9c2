/*
 * Fills the CLC tree from the remote CLC service. When the tree opens a node, createCLCTree
 * requests that node's item, using a new reference for the root. The node's data provider then
 * receives one CellTreeItemObject per child, and the loaded node is reported to the NodeLoaded
 * callback. fetchItems resolves a list of URL parameters into items in one call and hands the
 * wrapped items to a ResultHandler. Both requests carry the current session ID.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail;

import com.zalvevio.client.thin.gui.selectors.clcurl.impl.NodeLoaded;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ResultHandler;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.SelectionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a tree model implementation for CLC objects.
 *
 */
public class ClcTreeModelObject extends ClcTreeModel {

    /**
     * Notified after a node's children arrive, with the parent item, which is null for the root.
     */
    private NodeLoaded<CLCTreeItem> nodeLoadedCallBack;

    public ClcTreeModelObject(ClcObjectTypeConstraints filter, SelectionModel.AbstractSelectionModel<CLCTreeItem> selectionModel, NodeLoaded<CLCTreeItem> loadedCallBack) {
        super(filter, selectionModel, loadedCallBack);
        this.nodeLoadedCallBack = loadedCallBack;
    }

    @Override
    protected <T> void createCLCTree(T value, ListDataProvider<CLCTreeItem> dataProvider) {
        CLCObjectReference obj = null;
        if (value == null) {
            obj = new CLCObjectReference();
        } else {
            obj = ((CLCTreeItem) value).getObjectReference();
        }
        // The filter is read when the request is sent, so a later setBrowseFilter affects only
        // nodes opened afterwards.
        ServiceLocator.getClcService().getTreeItems(obj, getBrowseFilter(), LoginManager.getManager().getSessionID(), createCallBack(dataProvider, (CLCTreeItem) value));
    }

    @Override
    public void fetchItems(List<ClcUrlParameter> listAsURL, ResultHandler<List<CLCTreeItem>> preselectListener) {
        ServiceLocator.getClcService().getTreeItem(listAsURL, LoginManager.getManager().getSessionID(), createCallBack(preselectListener));
    }

    private AsyncCallback<List<CLCTreeItem>> createCallBack(final ResultHandler<List<CLCTreeItem>> preselectListener) {

        return new AsyncCallback<List<CLCTreeItem>>() {

            @Override
            public void onFailure(Throwable caught) {
                // Errors go to the caller's handler rather than the global exception helper, so
                // callers of fetchItems handle failures themselves.
                preselectListener.handleError(caught);
            }

            @Override
            public void onSuccess(List<CLCTreeItem> result) {
                List<CLCTreeItem> toReturn = new ArrayList<CLCTreeItem>();
                for (CLCTreeItem item : result) {
                    // Wrapping also builds each item's grid HTML and writes it onto the server
                    // item.
                    toReturn.add(new CellTreeItemObject(item));
                }
                preselectListener.handleResult(toReturn);
            }

        };
    }

    /**
     * Used by createCLCTree; the result is the requested node itself, which carries its children.
     */
    private AsyncCallback<CLCTreeItem> createCallBack(final ListDataProvider<CLCTreeItem> dataProvider, final CLCTreeItem localTreeItem) {

        return new AsyncCallback<CLCTreeItem>() {

            @Override
            public void onSuccess(CLCTreeItem res) {
                // Pushes any pending list changes to the display before the children are appended.
                dataProvider.flush();
                CLCTreeItem[] children = res.getChildren();
                // A node without children leaves the provider's list empty.
                for (int i = 0; i < children.length; i++) {
                    CLCTreeItem child = children[i];
                    dataProvider.getList().add(new CellTreeItemObject(child));
                }
                // Runs only after every child is in the list, so the callback sees a filled node.
                nodeLoadedCallBack.nodeModelLoaded(localTreeItem);
            }

            @Override
            public void onFailure(Throwable caught) {
                // A failed load leaves the node's list empty, and the NodeLoaded callback is not
                // called.
                ExceptionHelper.dealWithThrowable(caught);
            }
        };
    }
}
