package com.zalvevio.api.clc.gui.components.treeselector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/** Default mutable leaf tree node with added functionality needed by TreeSelector. */
public class TreeSelectorLeafTreeNode<I> extends DefaultMutableTreeNode
        implements TreeNode {

    private static final long serialVersionUID = 1L;

    /* the item */
    private I item;

    /* a treeSelector model, needed to determine whether item is enabled or not */
    private TreeSelectorModel<I> treeSelectorModel;

    /** Create a <code>TreeSelectorLeafTreeNode</code> with the specified user object.
     * @param item the item
     * @param treeSelectorModel the treeSelectorModel
     */
    public TreeSelectorLeafTreeNode(I item, TreeSelectorModel<I> treeSelectorModel) {
        // The item is also the node's user object, so the default renderer text comes from it.
        super(item);
        this.item = item;
        this.treeSelectorModel = treeSelectorModel;
    }

    /** Returns whether this item is enabled. In the treeselector context, an item is
     * enabled if it is not already selected.
     *
     * @return true if item is enabled, false otherwise.
     */
    public boolean isEnabled() {
        // This reads the model on each call, so a node greys out as soon as its item is picked,
        // without rebuilding the tree.
        return !treeSelectorModel.isItemSelected(item);
    }
}
