/*
 * A Swing tree of workbench actions that launches the selected enabled action on a plain left
 * double-click or Enter, and shows a popup supplied by the subclass through getActionPopup for
 * mouse popup gestures routed to handlePopup, the context-menu key or Shift+F10. searchTools swaps
 * the default model for a filtered, fully expanded model built from FilterActionGroupTreeNode and
 * ToolBoxActionFilter. Blank text restores the default model and the expansion keys saved before
 * filtering. lastSearchText and unfilteredExpandedKeys are shared by searchTools, buildTree and
 * focusOnFirstNode, so a rebuild reapplies the current search. init wires the listeners and the
 * font listener, and cleanup releases the font listener.
 */
package com.zalvevio.framework.action.tree;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.framework.action.tree.ActionTree;
import com.zalvevio.api.clc.framework.action.tree.TreeNodeForActionGroup;
import com.zalvevio.api.clc.tree.TreeNavigatorFontSettings;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.ClcMouseAdapter;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;

public abstract class CommonActionTree extends ActionTree {

    private static final long            serialVersionUID           = 1L;

    /**
     * Text last passed to searchTools. A non-blank value means a filtered model is showing, and
     * buildTree then re-runs the search.
     */
    private String                       lastSearchText;
    /**
     * Expansion keys of the default model, captured when leaving it for a filtered model and
     * replayed when the search is cleared.
     */
    private Set<String>                  unfilteredExpandedKeys;

    /**
     * Keeps the tree font in step with the navigator font size setting. It is created in init and
     * released and nulled in cleanup.
     */
    private TreeNavigatorFontSizeListener fontListener;

    public CommonActionTree(WorkbenchManager manager) {
        super(manager);
    }

    @Override
    protected void init() {
        super.init();
        addMouseListener(new ClcMouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only an unmodified left double-click launches. Shift or Control double-clicks
                // are left to selection handling, and a missing or disabled action does nothing.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && !e.isShiftDown()
                        && !e.isControlDown()) {
                    ClcAction action = getSelectedAction();
                    if (action == null) {
                        return;
                    }
                    if (action.isEnabled()) {
                        launchAction(action);
                    }
                }
            }

            // Selects the row under the pointer before asking for the popup, so getActionPopup
            // sees the clicked node rather than the old selection. A click on empty space passes a
            // null path, which clears the selection.
            protected void handlePopup(final MouseEvent e) {
                ActionTree tree = CommonActionTree.this;
                final int selRow = tree.getRowForLocation(e.getX(), e.getY());
                final TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
                tree.setSelectionPath(selPath);
                if (selRow > -1) {
                    tree.setSelectionRow(selRow);
                }
                JPopupMenu popup = getActionPopup();
                if (popup != null) {
                    popup.show(CommonActionTree.this, e.getX(), e.getY());
                }
            }

        });
        this.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Enter launches the selected enabled action and consumes the event so later key
                // handling does not act on it as well.
                if (e.getKeyChar() == '\n') {
                    ClcAction action = getSelectedAction();
                    if (action == null) {
                        return;
                    }
                    if (action.isEnabled()) {
                        launchAction(action);
                        e.consume();
                    }
                } else if (isPopupTrigger(e)) {
                    ActionTree tree = CommonActionTree.this;
                    JPopupMenu popup = getActionPopup();
                    TreePath pathToSelected = tree.getSelectionPath();
                    if (tree.getSelectionCount() == 1 && popup != null && pathToSelected != null) {
                        Rectangle location = tree.getPathBounds(pathToSelected);
                        popup.show(CommonActionTree.this, (int)location.getCenterX(), (int)location.getCenterY());
                        e.consume();
                    }
                }
            }

        });
        // The font listener's constructor applies the current font size at once, so the tree
        // starts at the configured size.
        setDragEnabled(true);
        fontListener = new TreeNavigatorFontSizeListener();
    }

    @Override
    protected void buildTree() {
        super.buildTree();
        // A rebuild re-applies any active search so the filtered view survives it.
        if (isSearchTextSet(lastSearchText)) {
            // We need to preserve unfilteredExpandedKeys after rebuilding the tree
            Set<String> tmp = unfilteredExpandedKeys;
            // If the rebuild left the default model in place, searchTools would store that fresh
            // model's expansion keys, so the earlier keys are kept in tmp and put back.
            searchTools(lastSearchText);
            unfilteredExpandedKeys = tmp;
        }
    }

    /**
     * Non-blank text builds a new filtered model on every call. Blank text switches back only if a
     * filtered model is showing. For example, searching "map" and then "" shows the filtered tree,
     * then the default tree expanded as it was before the search.
     */
    public void searchTools(String searchText) {
        TreeModel oldModel = getModel();
        DefaultTreeModel defaultModel = getDefaultModel();
        if (isSearchTextSet(searchText)) {
            // Keys are saved only when leaving the default model, so refining an existing search
            // keeps the keys from before the first search.
            if (oldModel == defaultModel) {
                // Save unfiltered expansion keys
                unfilteredExpandedKeys = getExpansionActionGroupClasskeys();
            }
            // The filter always starts from the default model's root group, not from the current
            // model, so each search covers the full action set.
            TreeNodeForActionGroup root = (TreeNodeForActionGroup)defaultModel.getRoot();
            ActionGroup rootGroup = root.getActionGroup();
            // Passing true makes tooltip paragraphs count as search terms too.
            ToolBoxActionFilter filter = new ToolBoxActionFilter(searchText, true);
            // Create new filtered model
            FilterActionGroupTreeNode filterRoot = new FilterActionGroupTreeNode(getManager(), rootGroup, filter);
            TreeModel newModel = new DefaultTreeModel(filterRoot);
            setModel(newModel);
            // Expand filtered tree
            expandAll();
        } else {
            // Reset model if needed
            if (defaultModel != oldModel) {
                setModel(defaultModel);
                // Restore expansion states
                if (unfilteredExpandedKeys != null) {
                    // Root groups of ready-to-use workflows are added to the saved set, so those
                    // groups are always expanded when the search is cleared.
                    if (hasReadyToUseWorkflows()) {
                        unfilteredExpandedKeys.addAll(getReadyToUseWorkflowRootGroupIds());
                    }
                    expandActionGroupClasskeys(unfilteredExpandedKeys);
                }
            }
        }
        // This is stored even when blank, so clearing the search also stops buildTree from
        // filtering again.
        this.lastSearchText = searchText;
    }

    /**
     * Focuses the tree and picks a starting node. While searching this is the first leaf, so Enter
     * can launch the first match; otherwise it is row 0, or row 1 when the first row is not
     * selectable. With no rows it returns before even requesting focus.
     */
    public void focusOnFirstNode() {
        int rowCount = getRowCount();
        if (0 == rowCount) {
            // nothing to select!
            return;
        }
        this.requestFocusInWindow();
        if (isSearchTextSet(lastSearchText)) {
            TreePath firstLeaf = getFirstLeaf();
            if (firstLeaf != null) {
                this.setSelectionPath(firstLeaf);
            }
        } else if(!isFirstItemSelectable()){
            this.setSelectionRow(1);
        } else {
            this.setSelectionRow(0);
        }
    }

    private TreePath getFirstLeaf() {
        TreeModel model = getModel();
        TreePath treePath = new TreePath(model.getRoot());
        return getFirstLeaf(treePath);
    }

    /**
     * Follows the first child at each level until a node has no children. An empty group node
     * therefore also counts as the first leaf.
     */
    private TreePath getFirstLeaf(TreePath treePath) {
        TreeNode treeNode = (TreeNode)treePath.getLastPathComponent();
        if (treeNode.getChildCount() == 0) {
            return treePath;
        }
        TreeNode firstChild = treeNode.getChildAt(0);
        TreePath childPath = treePath.pathByAddingChild(firstChild);
        return getFirstLeaf(childPath);
    }

    /**
     * Override in sub-classes if first element in tree is not selectable
     * 
     * @return true if setting selection to the first element is allowed
     */
    public boolean isFirstItemSelectable() {
        // By default the first row counts as unselectable whenever ready-to-use workflows are
        // shown.
        return !hasReadyToUseWorkflows();
    }

    private static boolean isSearchTextSet(String searchText) {
        return StringUtils.isNotBlank(searchText);
    }

    /**
     * The context-menu key alone, or F10 with Shift held. && binds tighter than ||, so the Shift
     * check applies only to F10.
     */
    private static boolean isPopupTrigger(KeyEvent keyEvent) {
        return keyEvent.getKeyCode() == KeyEvent.VK_CONTEXT_MENU || keyEvent.getKeyCode() == KeyEvent.VK_F10 && (keyEvent.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0;
    }

    private void expandAll() {
        TreeModel model = getModel();
        TreePath treePath = new TreePath(model.getRoot());
        expandAll(treePath);

    }

    /**
     * Expands depth first, children before their parent, so every group in the filtered tree ends
     * up open. Expanding a leaf path has no effect in JTree.
     */
    private void expandAll(TreePath treePath) {
        TreeNode treeNode = (TreeNode)treePath.getLastPathComponent();
        int childCount = treeNode.getChildCount();

        for (int i = 0; i < childCount; i++) {
            TreeNode childAt = treeNode.getChildAt(i);
            TreePath childPath = treePath.pathByAddingChild(childAt);
            expandAll(childPath);
        }
        expandPath(treePath);
    }

    /**
     * Launches action.<br/>
     * Creates simple ActionEvent for default implementation
     */
    protected void launchAction(ClcAction action) {
        // The event's source is this tree and its command string is empty.
        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
    }

    protected abstract JPopupMenu getActionPopup();

    /**
     * The listener is nulled after removal, so a second cleanup call skips it.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (fontListener != null) {
            fontListener.cleanup();
            fontListener = null;
        }
    }

    /** Updates font size of tree dynamically. */
    private final class TreeNavigatorFontSizeListener implements TreeNavigatorFontSettings.FontSizeListener, Cleanupable {

        /**
         * Registers with the shared font settings and applies the current size at once instead of
         * waiting for the first change event.
         */
        TreeNavigatorFontSizeListener() {
            final TreeNavigatorFontSettings fontSettings = TreeNavigatorFontSettings.getInstance();
            fontSettings.addFontSizeListener(this);
            setFontSize(fontSettings.getFontSize());
        }

        @Override
        public void fontSizeChanged(float size) {
            setFontSize(size);
        }

        @Override
        public void cleanup() {
            // Removes this listener from the settings instance obtained the same way as in the
            // constructor.
            final TreeNavigatorFontSettings fontSettings = TreeNavigatorFontSettings.getInstance();
            fontSettings.removeFontSizeListener(this);
        }
    }
}
