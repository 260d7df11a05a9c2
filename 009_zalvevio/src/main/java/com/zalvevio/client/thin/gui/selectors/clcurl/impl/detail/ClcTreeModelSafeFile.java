/*
 * Supplies tree nodes for browsing safe file locations by asking the admin service, with the
 * current session ID, what lies inside a location. createCLCTree fills an expanded node's data
 * provider with one item per returned location and then reports that node through the NodeLoaded
 * callback. fetchItems turns URL parameters into single items for a preselection handler. Both
 * paths call listSafeFilesIn asynchronously, so results arrive later through the two
 * createCallBack overloads, one per path.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail;

import com.zalvevio.client.thin.gui.selectors.clcurl.impl.NodeLoaded;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ResultHandler;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.SelectionModel;

import java.util.ArrayList;
import java.util.List;

public class ClcTreeModelSafeFile extends ClcTreeModel {

    /**
     * Kept here so the anonymous load callback can report when a node's children have been filled
     * in.
     */
    private NodeLoaded<CLCTreeItem> nodeLoadedCallBack;

    public ClcTreeModelSafeFile(ClcObjectTypeConstraints constraints, SelectionModel.AbstractSelectionModel<CLCTreeItem> selectionModel, NodeLoaded<CLCTreeItem> nodeLoadedCallBack) {
        super(constraints, selectionModel, nodeLoadedCallBack);
        this.nodeLoadedCallBack = nodeLoadedCallBack;
    }

    @Override
    protected <T> void createCLCTree(T parentData, ListDataProvider<CLCTreeItem> dataProvider) {
        // Stays null when parentData is not a safe file item, for example at the tree root, so the
        // service is asked with a null location.
        SafeFileLocation safeFileLocation = null;
        if (parentData instanceof CellTreeItemSafeFile) {
            CellTreeItemSafeFile fileItem = (CellTreeItemSafeFile) parentData;
            safeFileLocation = fileItem.getSafeFileLocation();
        }

        // parentData must be null or a CLCTreeItem, because it is cast here to become the node
        // reported once loading finishes.
        ServiceLocator.getAdminService().listSafeFilesIn(LoginManager.getManager().getSessionID(), safeFileLocation, createCallBack(dataProvider, (CLCTreeItem) parentData));
    }

    @Override
    public void fetchItems(List<ClcUrlParameter> list, final ResultHandler<List<CLCTreeItem>> preSelectListener) {
        // One callback serves every request, so the handler is called once per parameter with a
        // one-element list, in whatever order the replies arrive.
        AsyncCallback<SafeFileLocations> callback = createCallBack(preSelectListener);
        for (ClcUrlParameter clcUrlParameter : list) {
            // Each request gets a fresh location that carries only the URL parameter.
            SafeFileLocation location = new SafeFileLocation();
            location.setClcUrlParameter(clcUrlParameter);
            ServiceLocator.getAdminService().listSafeFilesIn(LoginManager.getManager().getSessionID(), location, callback);
        }
    }

    private AsyncCallback<SafeFileLocations> createCallBack(final ResultHandler<List<CLCTreeItem>> preselectListener) {
        return new AsyncCallback<SafeFileLocations>() {

            @Override
            public void onSuccess(SafeFileLocations result) {
                // Only the reply's super location is used and becomes the single item handed on;
                // the listed child locations are ignored here.
                SafeFileLocation superLocation = result.getSuperLocation();
                CellTreeItemSafeFile child = new CellTreeItemSafeFile(superLocation);
                ArrayList<CLCTreeItem> clcTreeItems = new ArrayList<CLCTreeItem>();
                clcTreeItems.add(child);
                preselectListener.handleResult(clcTreeItems);
            }

            @Override
            public void onFailure(Throwable caught) {
                // Failures go to the caller's handler here, not to the shared exception helper.
                preselectListener.handleError(caught);
            }
        };
    }

    private AsyncCallback<SafeFileLocations> createCallBack(final ListDataProvider<CLCTreeItem> dataProvider, final CLCTreeItem item) {
        return new AsyncCallback<SafeFileLocations>() {

            @Override
            public void onSuccess(SafeFileLocations fileLocations) {
                // New children are appended after the flush; nothing in this callback removes
                // entries already in the list.
                dataProvider.flush();
                List<SafeFileLocation> safeFileLocations = fileLocations.getSafeFileLocations();
                for (SafeFileLocation location : safeFileLocations) {
                    CellTreeItemSafeFile child = new CellTreeItemSafeFile(location);
                    dataProvider.getList().add(child);

                }
                // Called only after every child has been added, with the same object that was
                // passed in as parentData.
                nodeLoadedCallBack.nodeModelLoaded(item);
            }

            @Override
            public void onFailure(Throwable caught) {
                // On failure the node is never reported as loaded; the error goes only to the
                // shared helper.
                ExceptionHelper.dealWithThrowable(caught);
            }
        };
    }
}
