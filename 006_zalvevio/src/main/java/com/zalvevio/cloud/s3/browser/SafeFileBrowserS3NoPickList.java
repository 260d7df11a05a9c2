/*
 * A single-pane S3 browser whose selection is the tree's own selection, with no separate list of
 * picked items. The view is built on the first getView and cached: a row of three buttons
 * (collapse all, new folder, refresh) sits above the tree. In the free browsing context these are
 * navigator buttons, otherwise 16-pixel toolbar buttons. The globally remembered path is applied
 * to the tree once, when the view is built, unless setSelectedFiles has already chosen a non-empty
 * selection. getSelectedFiles turns each acceptable selected node into a cloud URL.
 */
package com.zalvevio.cloud.s3.browser;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.clc.gui.GridBagConstraintsBuilder;
import com.zalvevio.api.free.actions.framework.toolbar.ToolbarButton;
import com.zalvevio.api.free.framework.navigation.NavigatorToolbarButton;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.baseimplementation.cloud.storage.SafeFilesApi;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class SafeFileBrowserS3NoPickList extends AbstractSafeFileBrowserS3 {

    private static final long serialVersionUID = 1L;
    private String initialPath;
    private JComponent view = null;

    public SafeFileBrowserS3NoPickList(String name, String description, SafeFilesApi s3Location, boolean isFreeBrowsingContext) {
        super(name, description, s3Location, isFreeBrowsingContext ? 4 : 1, isFreeBrowsingContext);
        // Every tree selection change is forwarded as a selection-changed event, so listeners can
        // re-read getSelectedFiles.
        tree.addTreeSelectionListener((source) -> {
            fireSelectionChangedEvent();
        });
        // Captured here but only applied when getView first builds the view.
        this.initialPath = getGlobalCurrentPath();
    }

    @Override
    public JComponent getView() {
        // Built once and reused; later calls return the same panel.
        if (view == null) {
            view = new JPanel(new GridBagLayout());
            GridBagConstraintsBuilder gbcBuilder = new GridBagConstraintsBuilder(-1, 0).insets(0).anchorLineStart();
            if (isFreeBrowsingContext) {
                NavigatorToolbarButton collapseAllButton = new NavigatorToolbarButton(collapseAllAction);
                NavigatorToolbarButton newFolderButton = new NavigatorToolbarButton(newS3FolderAction);
                NavigatorToolbarButton refreshButton = new NavigatorToolbarButton(refreshAction);
                view.add(collapseAllButton, gbcBuilder.insets(0, 3, 2, 3).build());
                view.add(newFolderButton, gbcBuilder.reuseAt(1, 0).build());
                view.add(refreshButton, gbcBuilder.reuseAt(2, 0).build());
            } else {
                ToolbarButton collapseAllButton = new ToolbarButton(collapseAllAction, ClcIconSize.size16);
                ToolbarButton newFolderButton = new ToolbarButton(newS3FolderAction, ClcIconSize.size16);
                ToolbarButton refreshButton = new ToolbarButton(refreshAction, ClcIconSize.size16);
                view.add(collapseAllButton, gbcBuilder.build());
                view.add(newFolderButton, gbcBuilder.reuseAt(1, 0).build());
                view.add(refreshButton, gbcBuilder.reuseAt(2, 0).build());
            }
            Component treeComponent = tree.getComponent();
            JScrollPane treeView = new JScrollPane(treeComponent) {

                private static final long serialVersionUID = 1L;

                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(0, 0); // We do not want the server files this
                                                // components preferred size to mess up
                                                // the surrounding dialog.
                }

            };
            // Matches the viewport to the tree's background so the area below the last node does
            // not show a different colour.
            treeView.getViewport().setBackground(treeComponent.getBackground());
            // The remembered path is applied only once and then cleared, so it cannot override a
            // selection made later.
            if (initialPath != null) {
                tree.setSelectedPaths(List.of(initialPath));
                initialPath = null;
            }
            view.add(treeView, gbcBuilder.reuseAt(0, 1).insets(0).fillBoth().weights(1.0, 1.0).width(0).build());
        }
        return view;
    }

    @Override
    public List<ClcUrlBean> getSelectedFiles() {
        Collection<DefaultMutableTreeNode> selectedNodes = getSelectedNodes();
        List<ClcUrlBean> result = new ArrayList<>();
        SafeFileBrowserTreeGeneric.TreeLocationObject n;
        for (DefaultMutableTreeNode selectedNode : selectedNodes) {
            n = getNodeInfo(selectedNode);
            // Nodes that canAccept rejects are neither returned nor remembered.
            if (canAccept(n)) {
                // Each accepted node overwrites the global path, so after the loop the last
                // accepted node is the one remembered.
                setGlobalCurrentPath(n.getPath());
                result.add(createClcCloudUrl(n));
            }
        }
        return result;
    }

    @Override
    public void setSelectedFiles(List<ClcUrlBean> selectedFiles, boolean onlyValid) {
        // An empty list clears the tree selection but keeps initialPath, so a view built
        // afterwards still selects the remembered path.
        if (selectedFiles.isEmpty()) {
            tree.setSelectedPaths(List.of());
        } else {
            // Any non-empty request drops the remembered path, even if none of its URLs resolve.
            initialPath = null;
            List<String> pathsToSelect = new ArrayList<>();
            for (ClcUrlBean clcUrlBean : selectedFiles) {
                // URLs that do not resolve to a tree location are skipped; if none resolve, the
                // tree's current selection is left unchanged.
                SafeFileBrowserTreeGeneric.TreeLocationObject treeLocationObject = tryGetTreeLocationObject(clcUrlBean.getUrl());
                if (treeLocationObject != null) {
                    pathsToSelect.add(treeLocationObject.getPath());
                }
            }
            if (!pathsToSelect.isEmpty()) {
                tree.setSelectedPaths(pathsToSelect);
            }
        }
    }
}
