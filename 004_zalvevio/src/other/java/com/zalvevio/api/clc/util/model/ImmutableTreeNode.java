/*
 * Builds an immutable Swing tree in which each node keeps its parent, a fixed child list, a value
 * and the size of its subtree. Leaf nodes get their value directly, while branch nodes ask a
 * NodeContentsFactory first for their children and then for a value derived from them. The cached
 * subtree sizes let getNode find any descendant by a preorder index. Text and icons are looked up
 * through a UiProvider on each call, and ConstantUiProvider returns fixed ones.
 */
package com.zalvevio.api.clc.util.model;

import com.zalvevio.api.base.util.EnumerationTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

public final class ImmutableTreeNode implements TreeNode {
    private final TreeNode parent;
    private final List<ImmutableTreeNode> children;
    /**
     * Number of nodes in this subtree, counting this node itself, so every leaf stores 1.
     */
    private final int nodeCount;
    private final Object value;
    private final UiProvider uiProvider;

    /**
     * Leaf constructor: the shared empty list makes isLeaf true and getAllowsChildren false.
     */
    public ImmutableTreeNode(final ImmutableTreeNode parent, final Object value, final UiProvider uiProvider) {
        super();
        this.parent = parent;
        this.value = value;
        this.uiProvider = uiProvider;
        this.children = Collections.emptyList();
        this.nodeCount = 1;
    }

    public ImmutableTreeNode(final ImmutableTreeNode parent, final Object value, final String text) {
        this(parent, value, text, null, null, null);
    }

    public ImmutableTreeNode(final ImmutableTreeNode parent, final Object value, final String text, final Icon openAndLeafIcon) {
        this(parent, value, text, null, null, openAndLeafIcon);
    }

    /**
     * The shorter text-based overloads end here and pass null for any icon they do not take.
     */
    public ImmutableTreeNode(final ImmutableTreeNode parent, final Object value, final String text, final Icon openIcon, final Icon closedIcon,
                             final Icon leafIcon) {
        this(parent, value, new ConstantUiProvider(text, openIcon, closedIcon, leafIcon));
    }

    /**
     * The branch constructor calls createChildren first and createValue second, so the value can
     * be computed from the finished, unmodifiable child list.
     */
    public interface NodeContentsFactory {
        List<ImmutableTreeNode> createChildren(ImmutableTreeNode parent);

        Object createValue(ImmutableTreeNode parent, List<ImmutableTreeNode> children);
    }

    /**
     * Each method receives the node it is asked about, so one provider can serve many nodes with
     * different results.
     */
    public interface UiProvider {
        String getText(ImmutableTreeNode node);

        Icon getOpenIcon(ImmutableTreeNode node);

        Icon getClosedIcon(ImmutableTreeNode node);

        Icon getLeafIcon(ImmutableTreeNode node);
    }

    /**
     * Ignores the node argument and returns the text and icons fixed at construction, any of which
     * may be null.
     */
    private static final class ConstantUiProvider implements UiProvider {
        private final String text;
        private final Icon openIcon, closedIcon, leafIcon;

        public ConstantUiProvider(final String text, final Icon openIcon, final Icon closedIcon, final Icon leafIcon) {
            super();
            this.text = text;
            this.openIcon = openIcon;
            this.closedIcon = closedIcon;
            this.leafIcon = leafIcon;
        }

        @Override
        public String getText(final ImmutableTreeNode node) {
            return text;
        }

        @Override
        public Icon getOpenIcon(final ImmutableTreeNode node) {
            return openIcon;
        }

        @Override
        public Icon getClosedIcon(final ImmutableTreeNode node) {
            return closedIcon;
        }

        @Override
        public Icon getLeafIcon(final ImmutableTreeNode node) {
            return leafIcon;
        }
    }

    public ImmutableTreeNode(final ImmutableTreeNode parent, final NodeContentsFactory contentsFactory, final String text) {
        this(parent, contentsFactory, new ConstantUiProvider(text, null, null, null));
    }

    public ImmutableTreeNode(final ImmutableTreeNode parent, final NodeContentsFactory contentsFactory, final String text, final Icon openIcon,
                             final Icon closedIcon) {
        this(parent, contentsFactory, new ConstantUiProvider(text, openIcon, closedIcon, null));
    }

    /**
     * The order of assignments matters: the children must exist before the value is made from them
     * and before their sizes are summed.
     */
    public ImmutableTreeNode(final ImmutableTreeNode parent, final NodeContentsFactory contentsFactory, final UiProvider uiProvider) {
        super();
        this.parent = parent;
        // The factory receives this while value, uiProvider and nodeCount still hold null and 0.
        final List<ImmutableTreeNode> children = contentsFactory.createChildren(this);
        // An empty result is swapped for the shared empty list, which the identity checks in
        // isLeaf and getAllowsChildren rely on; anything else is copied, so later changes to the
        // factory's list do not reach this node.
        this.children = children.size() == 0 ? Collections.<ImmutableTreeNode>emptyList() : Collections.unmodifiableList(new ArrayList<ImmutableTreeNode>(children));
        this.value = contentsFactory.createValue(this, this.children);
        this.uiProvider = uiProvider;
        // For example, two leaf children and one child with a 2-node subtree give 1 + 1 + 1 + 2 =
        // 5.
        int counter = 1;
        for (final ImmutableTreeNode node : children) {
            counter += node.nodeCount;
        }
        this.nodeCount = counter;
    }

    public Object getValue() {
        return value;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public ImmutableTreeNode getNode(final int index) {
        return getNode(index, null);
    }

    // Index 0 is this node, followed by each child's subtree in order;
    // the child indices passed on the way down are appended to path if given.
    public ImmutableTreeNode getNode(final int index, final List<Integer> path) {
        if (index >= nodeCount)
            throw new IndexOutOfBoundsException("index " + index + " is out of bounds [0," + nodeCount + "[");
        if (index == 0)
            return this;
        // Example with child subtree sizes [1, 3] and index 3: offset starts at 2, the first child
        // is skipped and offset drops to 1, then the second child matches, 1 is added to path and
        // the search goes on inside it at index 1.
        int offset = index - 1;
        int childCount = 0;
        for (final ImmutableTreeNode child : children) {
            if (child.nodeCount > offset) {
                if (path != null)
                    path.add(childCount);
                return child.getNode(offset, path);
            }
            offset -= child.nodeCount;
            ++childCount;
        }
        throw new AssertionError();
    }

    @Override
    public Enumeration<ImmutableTreeNode> children() {
        // Both branches wrap children in a java.util.Enumeration, as the TreeNode interface
        // requires.
        if (children.size() == 0)
            return EnumerationTools.emptyEnumeration();
        else
            return EnumerationTools.asEnumeration(children.iterator());
    }

    public List<ImmutableTreeNode> getChildren() {
        return children;
    }

    @Override public boolean getAllowsChildren() {
        // Compares by identity, so a node is a branch exactly when the constructor kept a
        // non-empty child list.
        return children != Collections.EMPTY_LIST;
    }

    @Override public TreeNode getChildAt(final int childIndex) {
        return children.get(childIndex);
    }

    @Override public int getChildCount() {
        return children.size();
    }

    @Override public int getIndex(final TreeNode node) {
        return children.indexOf(node);
    }

    @Override public TreeNode getParent() {
        return parent;
    }

    @Override public boolean isLeaf() {
        return children == Collections.EMPTY_LIST;
    }

    /**
     * Swing tree renderers display a node through toString, so it returns the provider's text.
     */
    @Override public String toString() {
        return uiProvider.getText(this);
    }

    public String getText() {
        return uiProvider.getText(this);
    }

    public Icon getOpenIcon() {
        return uiProvider.getOpenIcon(this);
    }

    public Icon getClosedIcon() {
        return uiProvider.getClosedIcon(this);
    }

    public Icon getLeafIcon() {
        return uiProvider.getLeafIcon(this);
    }
}
