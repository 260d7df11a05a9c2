/*
 * Builds a Swing TreeNode tree whose structure is fixed once constructed. Leaf constructors store
 * a value directly. The NodeContentsFactory constructor first asks the factory for the children
 * and then for a value computed from them. Each node caches a count of itself plus all nodes below
 * it, and getNode uses these counts to address nodes by preorder index. Text and icons come from a
 * UiProvider, either one passed in by the caller or a ConstantUiProvider built from fixed
 * arguments.
 */
package com.zalvevio.api.clc.util.model;

import com.zalvevio.api.base.util.EnumerationTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * The contents of the tree is immutable.
 */
public final class ImmutableTreeNode implements TreeNode 
{
    private final TreeNode parent;
    /**
     * Counts this node and all its descendants; a leaf holds 1.
     */
    private final int nodeCount;
    
    private final Object value;
    private final List<ImmutableTreeNode> children;

    /**
     * toString and the text and icon getters delegate here, so a UiProvider may compute them from
     * the node itself.
     */
    private final UiProvider uiProvider;

    public static interface UiProvider 
    {
        public String getText(ImmutableTreeNode node);
        public Icon getOpenIcon(ImmutableTreeNode node);
        public Icon getClosedIcon(ImmutableTreeNode node);
        public Icon getLeafIcon(ImmutableTreeNode node);
    }

    // leaf node
    public ImmutableTreeNode(ImmutableTreeNode parent, Object value, String text) 
    {
        // Builds a leaf with fixed text and no icons.
        this(parent, value, text, null, null, null);
    }

    public ImmutableTreeNode(ImmutableTreeNode parent, Object value, String text, Icon icon) 
    {
        this(parent, value, text, null, null, icon);
    }
    
    // leaf node
    public ImmutableTreeNode(ImmutableTreeNode parent, Object value, String text, Icon openIcon, Icon closedIcon, Icon leafIcon) 
    {
        this(parent, value, new ConstantUiProvider(text, openIcon, closedIcon, leafIcon));
    }

    public ImmutableTreeNode(ImmutableTreeNode parent, Object value, UiProvider uiProvider) 
    {
        this.parent = parent;
        this.value = value;
        this.uiProvider = uiProvider;
        // Uses the shared empty list, which getAllowsChildren and isLeaf check by identity.
        this.children = Collections.emptyList();
        this.nodeCount = 1;
    }

    public ImmutableTreeNode(ImmutableTreeNode parent, NodeContentsFactory contentsFactory, String text) 
    {
        this(parent, contentsFactory, new ConstantUiProvider(text, null, null, null));
    }

    public ImmutableTreeNode(ImmutableTreeNode parent, NodeContentsFactory contentsFactory, String text, Icon openIcon, Icon closedIcon) 
    {
        this(parent, contentsFactory, new ConstantUiProvider(text, openIcon, closedIcon, null));
    }
    
    public ImmutableTreeNode(ImmutableTreeNode parent, NodeContentsFactory contentsFactory, UiProvider uiProvider) 
    {
        this.parent = parent;
        // The factory receives this node before children, value, uiProvider and nodeCount are
        // assigned, so it must not read them from the node.
        List<ImmutableTreeNode> childrenInNodeList = contentsFactory.createChildren(this);
        if (childrenInNodeList.size() == 0)
            this.children = Collections.emptyList();
        else
            this.children = Collections.unmodifiableList(new ArrayList<ImmutableTreeNode>(childrenInNodeList)); // copy to avoid mutability through references by the creator
        
        // The value is built after the children are fixed, so the factory can compute it from the
        // final child list.
        this.value = contentsFactory.createValue(this, children);
        this.uiProvider = uiProvider;
        
        // Adds the children's cached counts; a node with children of counts 3 and 2 gets 6.
        int nodeCountInside = 1;
        for (ImmutableTreeNode child : childrenInNodeList)
            nodeCountInside += child.nodeCount;
        this.nodeCount = nodeCountInside;
    }

    public Object getValue() 
    {
        return value;
    }
    
    public int getNodeCount() 
    {
        return nodeCount;
    }
    
    public ImmutableTreeNode getNode(int indexInNodeList)
    {
        return getNode(indexInNodeList, null);
    }

    public ImmutableTreeNode getNode(int indexInNodeList, List<Integer> pathToIndexInNodeList)
    {
        // Valid indices run from 0 to nodeCount-1 in preorder, where 0 is this node and then each
        // child's subtree follows in order.
        if (indexInNodeList >= nodeCount)
            throw new IndexOutOfBoundsException("index " + indexInNodeList + " is out of bounds [0," + nodeCount + "[");
        
        if (indexInNodeList == 0)
        {
            return this;
        }
        // else
        int indexInsideThis = indexInNodeList - 1;
        // Skips whole subtrees by their counts. With children of counts 3 and 2 and index 4:
        // indexInsideThis is 3; the first child fails because 3 > 3 is false, leaving 0; the
        // second child matches, path index 1 is recorded, and that child returns itself for index
        // 0.
        for (int i=0, n = children.size(); i < n; i++)
        {
            ImmutableTreeNode child = children.get(i);
            if (child.nodeCount > indexInsideThis)
            {
                // When a path list is given, the child position at each level is appended, giving
                // the route from this node to the result.
                if (pathToIndexInNodeList != null)
                    pathToIndexInNodeList.add(i);
                return child.getNode(indexInsideThis, pathToIndexInNodeList);
            }
            indexInsideThis -= child.nodeCount;
        }
        // nodeCount invariant should guarantee that we never get here
        throw new AssertionError();
    }
    
    @Override
    public Enumeration<ImmutableTreeNode> children()
    {
        if (children.size() == 0)
            return EnumerationTools.emptyEnumeration();
        else
            return EnumerationTools.asEnumeration(children.iterator());
    }

    public List<ImmutableTreeNode> getChildren()
    {
        return children;
    }

    public boolean getAllowsChildren() 
    {
        // A node is reported as allowing children only when its list is not the shared empty list,
        // so factory nodes given no children count as leaves too.
        return (children != Collections.<ImmutableTreeNode>emptyList());
    }

    public TreeNode getChildAt(int childIndex) 
    {
        return children.get(childIndex);
    }

    public int getChildCount() 
    {
        return children.size();
    }

    public int getIndex(TreeNode node) 
    {
        // Returns -1 when the node is not a direct child; matching uses the children's equals.
        return children.indexOf(node); // O(n) lookup
    }

    public TreeNode getParent() 
    {
        return parent;
    }

    public boolean isLeaf() 
    {
        return (children == Collections.<ImmutableTreeNode>emptyList());
    }

    public String toString() 
    {
        return uiProvider.getText(this);
    }

    /**
     * Returns the same text and icons for every node it is asked about; icons not given stay null.
     */
    private static final class ConstantUiProvider implements UiProvider 
    {
        public ConstantUiProvider(String text, Icon openIcon, Icon closedIcon, Icon leafIcon)
        {
            this.text = text;
            this.openIcon = openIcon;
            this.closedIcon = closedIcon;
            this.leafIcon = leafIcon;
        }

        @Override
        public String getText(ImmutableTreeNode node) 
        {
            return text;
        }

        @Override
        public Icon getOpenIcon(ImmutableTreeNode node) 
        {
            return openIcon;
        }

        @Override
        public Icon getClosedIcon(ImmutableTreeNode node) 
        {
            return closedIcon;
        }

        @Override
        public Icon getLeafIcon(ImmutableTreeNode node) 
        {
            return leafIcon;
        }

        private final String text;
        private final Icon openIcon, closedIcon, leafIcon;
    }
    
    public String getText() 
    {
        return uiProvider.getText(this);
    }

    public Icon getOpenIcon() 
    {
        return uiProvider.getOpenIcon(this);
    }

    public Icon getClosedIcon() 
    {
        return uiProvider.getClosedIcon(this);
    }

    public Icon getLeafIcon() 
    {
        return uiProvider.getLeafIcon(this);
    }
    
    /**
     * The tree is built bottom-up: createChildren returns child nodes built for the given parent,
     * and createValue then derives the parent's value from that final child list.
     */
    public static interface NodeContentsFactory
    {
        public List<ImmutableTreeNode> createChildren(ImmutableTreeNode node);
        public Object createValue(ImmutableTreeNode node, List<ImmutableTreeNode> children);
    }
}
