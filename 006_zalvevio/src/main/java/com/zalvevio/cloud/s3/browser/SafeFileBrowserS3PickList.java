/*
 * A two-pane S3 picker, with the tree on the left, a list of picked items on the right, and add
 * and remove arrow buttons between them. Items move into the list through the add button or a left
 * double-click in the tree. They leave it through the remove button or a double-click in the list.
 * Only the list's contents, not the tree selection, are returned by getSelectedFiles. Tree and
 * list selection changes both go through updateButtonsState, which keeps the buttons' enabled
 * state and the item count in the label current. The list model and canAccept both refuse items
 * already listed, and setSelectedFiles rebuilds the list from URLs, with placeholder entries for
 * unresolved ones unless only valid URLs are wanted.
 */
package com.zalvevio.cloud.s3.browser;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconButton;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.baseimplementation.cloud.storage.SafeFilesApi;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;

public class SafeFileBrowserS3PickList extends AbstractSafeFileBrowserS3 {

    public static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, SafeFileBrowserS3PickList.class);

    private static final long serialVersionUID = 2512541408968628089L;

    /**
     * Remembered global path, applied to the tree on the first getView; cleared after use or when
     * setSelectedFiles selects paths of its own.
     */
    private String initialPath;
    private JList<SafeFileBrowserTreeGeneric.TreeLocationObject> selectionList;
    private DefaultListModel<SafeFileBrowserTreeGeneric.TreeLocationObject> listModel;
    private ClcIconButton addButton;
    private ClcIconButton removeButton;
    private JLabel selectionLabel;

    public SafeFileBrowserS3PickList(String name, String description, SafeFilesApi s3Location, boolean isFreeBrowsingContext) {
        super(name, description, s3Location, 4, isFreeBrowsingContext);
        this.tree.addTreeSelectionListener(createTreeSelectionListener());
        this.tree.addMouseListener(new BrowserTreeDoubleClickListener());
        JScrollPane treeServerFiles = new JScrollPane(this.tree.getComponent()) {

            private static final long serialVersionUID = -3748561121222050436L;

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(0, 0); // We do not want the server files
                                            // Swing tree's preferred size to mess up
                                            // the surrounding dialog.
            }

        };

        // The list model must exist before the list and its listeners, because canAccept and
        // updateButtonsState read it.
        this.listModel = createListModel();
        this.selectionList = new JList<>(this.listModel);
        this.selectionList.addMouseListener(createMListener());
        this.selectionList.addListSelectionListener(createListSelectionListener());
        JScrollPane selectionListView = new JScrollPane(this.selectionList) {

            private static final long serialVersionUID = -8780488187151228541L;

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(0, 0); // We do not want the selection
                                            // list's preferred size to mess up
                                            // the surrounding dialog.
            }

        };
        // Column 0 holds the tree (weightx 1), column 1 the buttons (weightx 0) and column 2 the
        // list (weightx 0.5). Extra width is split in that ratio, so 300 extra pixels give about
        // 200 to the tree and 100 to the list.
        this.setLayout(new GridBagLayout());

        JLabel treeLabel = new JLabel("Cloud files");
        this.selectionLabel = new JLabel("Selected elements");

        ClcIcon leftIcon = new DefaultClcIcon("buttons/blue_arrow_left");
        // The right arrow is used for adding, moving items towards the list on the right, and the
        // left arrow for removing.
        ClcIcon rigthIcon = new DefaultClcIcon("buttons/blue_arrow_right");

        addButton = new ClcIconButton("", rigthIcon);
        addButton.setToolTipText("Add selected elements");
        // Both buttons start disabled and are first enabled by a selection event.
        addButton.setEnabled(false);

        removeButton = new ClcIconButton("", leftIcon);
        removeButton.setToolTipText("Remove selected elements");
        removeButton.setEnabled(false);

        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passing false lets the button add folders as well as leaves, whereas a
                // double-click in the tree passes true.
                SafeFileBrowserS3PickList.this.add(false);
            }
        });

        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SafeFileBrowserS3PickList.this.remove();
            }
        });

        add(treeLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        add(selectionLabel, new GridBagConstraints(2, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        // Tree and list each span rows 1 and 2, while the add button (anchored south in row 1) and
        // the remove button (anchored north in row 2) meet at the middle of that height.
        add(treeServerFiles, new GridBagConstraints(0, 1, 1, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

        add(selectionListView, new GridBagConstraints(2, 1, 1, 2, 0.5, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));

        add(addButton, new GridBagConstraints(1, 1, 1, 1, 0, 0.5, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        add(removeButton, new GridBagConstraints(1, 2, 1, 1, 0, 0.5, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        // Read last, after the tree and its listeners are set up; it is not applied until getView.
        this.initialPath = getGlobalCurrentPath();
    }

    private TreeSelectionListener createTreeSelectionListener() {
        return new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                updateButtonsState();
            }

        };
    }

    /**
     * Recomputes all three controls from the current tree selection, list selection and list size;
     * it is called after every change rather than updating the controls piecemeal.
     */
    private void updateButtonsState() {
        updateAddButtonState();
        // Enable removeButton if at least one selected element in list:
        removeButton.setEnabled(selectionList.getSelectedIndex() != -1);
        // The label's initial text has no count; the first update replaces it with one, so an
        // empty list shows "(0)".
        selectionLabel.setText("Selected Elements (" + listModel.getSize() + ")");
    }

    /**
     * Adds duplicate rejection to the superclass rules, so the add button stays disabled for a
     * node that is already in the list.
     */
    @Override
    protected boolean canAccept(SafeFileBrowserTreeGeneric.TreeLocationObject nodeInfo) {
        if (!super.canAccept(nodeInfo)) {
            return false;
        }

        // check that its not in the list already:
        if (listModel.contains(nodeInfo)) { // note: element's equals and hashcode is used
            return false;
        }

        return true;
    }

    private void updateAddButtonState() {
        // Only this single selection path decides the add button, even when several nodes are
        // selected, while add() walks all selected nodes.
        TreePath selection = tree.getSelectionPath();
        if (selection == null) {
            // all unselected by tree
            addButton.setEnabled(false);
        } else {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) selection.getLastPathComponent();
            SafeFileBrowserTreeGeneric.TreeLocationObject nodeInfo = getNodeInfo(node);
            boolean canAccept = canAccept(nodeInfo);
            addButton.setEnabled(canAccept);
        }
    }

    private ListSelectionListener createListSelectionListener() {
        return new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateButtonsState();
            }
        };
    }

    /**
     * Unlike the tree's listener, any mouse button counts here; a double-click removes whatever is
     * selected in the list.
     */
    private MouseListener createMListener() {
        return new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    remove();
                }
            }

        };
    }

    private void remove() {
        // Remove selected elements in list
        int[] indices = selectionList.getSelectedIndices();
        for (int i = 0; i < indices.length; i++) {
            listModel.remove(this.selectionList.getSelectedIndex());
        }
        // Events fire only when something was actually removed.
        if (indices.length > 0) {
            updateButtonsState();
            fireSelectionChangedEvent();
        }
    }

    /**
     * Overrides addElement and add(int, element) so that adding a location already present, by
     * equals, leaves the list unchanged.
     */
    private static DefaultListModel<SafeFileBrowserTreeGeneric.TreeLocationObject> createListModel() {
        DefaultListModel<SafeFileBrowserTreeGeneric.TreeLocationObject> listModel = new DefaultListModel<>() {

            private static final long serialVersionUID = 2803766125942993421L;

            @Override
            public void addElement(SafeFileBrowserTreeGeneric.TreeLocationObject obj) {
                if (!contains(obj)) { // note: element's equals and hashcode is used
                    super.addElement(obj);
                }
            }

            @Override
            public void add(int index, SafeFileBrowserTreeGeneric.TreeLocationObject element) {
                if (!contains(element)) { // note: element's equals and hashcode is used
                    super.add(index, element);
                }
            }

        };
        return listModel;
    }

    /**
     * doubleClick is true for a tree double-click and false for the add button; it decides whether
     * folders may be added.
     */
    private void add(boolean doubleClick) {
        Collection<DefaultMutableTreeNode> selectedNodes = getSelectedNodes();
        SafeFileBrowserTreeGeneric.TreeLocationObject n;
        SafeFileBrowserTreeGeneric.TreeLocationObject lastPath = null;
        for (DefaultMutableTreeNode node : selectedNodes) {
            n = getNodeInfo(node);
            if (n == null) {
                continue;
            }
            // Root locations are never picked; their children are inserted into the tree instead.
            if (n instanceof SafeFileBrowserTreeGeneric.RootTreeLocationObject) {
                this.tree.insertChildren(node);
            } else {
                // On a double-click only leaves are added, so double-clicking a folder does not
                // add it, while the button adds any node that canAccept allows.
                if (node.isLeaf() || !doubleClick) {
                    if (canAccept(n)) {
                        listModel.addElement(n);
                        // One selection-changed event fires per item added, not one per batch.
                        fireSelectionChangedEvent();
                        lastPath = n;
                    }
                }
            }
        }
        // The global path becomes the last item added; it stays unchanged if nothing was added.
        if (lastPath != null) {
            setGlobalCurrentPath(lastPath.getPath());
        }
        updateButtonsState();
    }

    @Override
    public List<ClcUrlBean> getSelectedFiles() {
        // Returns the list's entries in list order, including placeholders for locations that were
        // not found.
        List<ClcUrlBean> res = new ArrayList<>();
        Enumeration<SafeFileBrowserTreeGeneric.TreeLocationObject> selFiles = this.listModel.elements();
        while (selFiles.hasMoreElements()) {
            SafeFileBrowserTreeGeneric.TreeLocationObject treeLocationObject = selFiles.nextElement();
            ClcUrlBean cloudFileUrl = createClcCloudUrl(treeLocationObject);
            res.add(cloudFileUrl);
        }
        return res;
    }

    @Override
    public JComponent getView() {
        // The panel itself is the view; the first call also selects the remembered path in the
        // tree.
        if (initialPath != null) {
            tree.setSelectedPaths(List.of(initialPath));
            initialPath = null;
        }
        return this;
    }

    /**
     * Placeholder for a URL that no tree location matches. It is never a directory and has neither
     * read nor write permission. It shows "Not accessible (resource name)" and uses the raw URL as
     * its path name.
     */
    private static final class SafeFileLocationNotFound extends SafeFileLocation {
        private static final long serialVersionUID = 640414095295071961L;

        public SafeFileLocationNotFound(ClcUrlParameter source) {
            setClcUrlParameter(source);
        }

        @Override
        public boolean isDirectory() {
            return false;
        }

        @Override
        public String getItemName() {
            return "Not accessible (" + getClcUrlParameter().getResourceName() + ")";
        }

        @Override
        public String getPathname() {
            return getClcUrlParameter().getClcUrl();
        }

        @Override
        public boolean isPermissionRead() {
            return false;
        }

        @Override
        public boolean isPermissionWrite() {
            return false;
        }

        public String getServerIconRelativePath() {
            return "";
        }

        /**
         * Equal to any SafeFileLocation with an equal URL parameter, and never equal when its own
         * parameter is null; other objects fall back to the superclass comparison.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof SafeFileLocation) {
                ClcUrlParameter cup = getClcUrlParameter();
                return cup != null ? cup.equals(((SafeFileLocation) obj).getClcUrlParameter()) : false;
            }
            return super.equals(obj);
        }
    }

    private class BrowserTreeDoubleClickListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a left-button double-click adds, calling add(true) so that folders are skipped.
            if (e.getClickCount() == 2 && (e.getButton() == MouseEvent.BUTTON1)) {
                SafeFileBrowserS3PickList.this.add(true);
            }
        }
    }

    @Override
    public void setSelectedFiles(List<ClcUrlBean> selectedFiles, boolean onlyValid) {
        // The list is cleared first, so the given URLs replace the earlier picks rather than
        // adding to them.
        listModel.removeAllElements();
        Collection<String> paths = new ArrayList<>(selectedFiles.size());
        for (ClcUrlBean urlBean : selectedFiles) {
            SafeFileBrowserTreeGeneric.TreeLocationObject treeLocationObject = tryGetTreeLocationObject(urlBean.getUrl());
            // Resolved URLs are both listed and collected for selection in the tree, so the tree
            // highlights the same items.
            if (treeLocationObject != null) {
                paths.add(treeLocationObject.getPath());
                listModel.addElement(treeLocationObject); // catch duplicates in
                                                          // listModel.addElement()
            } else if (!onlyValid) {
                SafeFileLocationNotFound safeFileLocation = new SafeFileLocationNotFound(
                    new ClcUrlParameter(urlBean.getName(), urlBean.getUrl()));
                SafeFileBrowserTreeGeneric.TreeLocationObject notFound = new SafeFileBrowserTreeGeneric.SafeFileLocationObject(safeFileLocation);
                listModel.addElement(notFound);
            }
        }
        // The tree selection and the remembered path change only when at least one URL resolved;
        // placeholders alone leave both as they were.
        if (paths.size() > 0) {
            this.initialPath = null; // override the initial path set in the
                                     // constructor of this class
            this.tree.setSelectedPaths(paths);
        }
    }

}
