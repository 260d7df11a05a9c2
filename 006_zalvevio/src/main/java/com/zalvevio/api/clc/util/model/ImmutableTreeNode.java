/*
 * Builds read-only Swing tree nodes, each holding its parent, a value, a fixed child list, its
 * subtree size and a UiProvider for text and icons. Leaves take their value directly. Inner nodes
 * get children and value from a NodeContentsFactory that receives the node under construction, so
 * children can name it as their parent. The cached subtree sizes let getNode reach any node by its
 * preorder index, and whether a node is a leaf rests on whether its child list is the shared empty
 * list.
 */
package com.zalvevio.api.clc.util.model;

import com.zalvevio.api.base.util.EnumerationTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

@SuppressWarnings("rawtypes")
public final class ImmutableTreeNode implements TreeNode {

  /**
   * Returns the same text and icons whatever node is asked.
   */
  private static final class ConstantUiProvider implements UiProvider {

    private final String text;
    private final Icon openIcon;
    private final Icon closedIcon;
    private final Icon leafIcon;

    public ConstantUiProvider(final String text, final Icon openIcon, final Icon closedIcon, final Icon leafIcon) {
      this.text = text;
      this.openIcon = openIcon;
      this.closedIcon = closedIcon;
      this.leafIcon = leafIcon;
    }

    @Override
    public String getText(final ImmutableTreeNode node) {
      return this.text;
    }

    @Override
    public Icon getOpenIcon(final ImmutableTreeNode node) {
      return this.openIcon;
    }

    @Override
    public Icon getClosedIcon(final ImmutableTreeNode node) {
      return this.closedIcon;
    }

    @Override
    public Icon getLeafIcon(final ImmutableTreeNode node) {
      return this.leafIcon;
    }

  }

  /**
   * createChildren runs first and createValue second with the frozen child list; at each call the
   * node is still being built, so its fields after parent may still be unset.
   */
  public interface NodeContentsFactory {

    Object createValue(ImmutableTreeNode newNode, final List<ImmutableTreeNode> children);

    List<ImmutableTreeNode> createChildren(ImmutableTreeNode newNode);

  }

  public interface UiProvider {

    String getText(ImmutableTreeNode node);

    Icon getOpenIcon(ImmutableTreeNode node);

    Icon getClosedIcon(ImmutableTreeNode node);

    Icon getLeafIcon(ImmutableTreeNode node);

  }

  private final TreeNode parent;

  /**
   * Number of nodes in this subtree, counting this one: 1 for a leaf.
   */
  private final int nodeCount;

  private final Object value;

  private final List<ImmutableTreeNode> children;

  private final UiProvider uiProvider;

  public ImmutableTreeNode(final ImmutableTreeNode parent, final Object value, final String text) {
    this(parent, value, text, null, null, null);
  }

  public ImmutableTreeNode(final ImmutableTreeNode parent, final Object value, final String text, final Icon leafIcon) {
    this(parent, value, text, null, null, leafIcon);
  }

  public ImmutableTreeNode(
      final ImmutableTreeNode parent,
      final Object value,
      final String text,
      final Icon openIcon, final Icon closedIcon, final Icon leafIcon) {
    this(parent, value, new ConstantUiProvider(text, openIcon, closedIcon, leafIcon));
  }

  /**
   * Always a leaf: the shared empty list makes isLeaf true and getAllowsChildren false.
   */
  public ImmutableTreeNode(final ImmutableTreeNode parent, final Object value, final UiProvider uiProvider) {
    this.parent = parent;
    this.value = value;
    this.uiProvider = uiProvider;
    this.children = Collections.emptyList();
    this.nodeCount = 1;
  }

  public ImmutableTreeNode(final ImmutableTreeNode parent, final NodeContentsFactory nodeContentsFactory, final String text) {
    this(parent, nodeContentsFactory, new ConstantUiProvider(text, null, null, null));
  }

  public ImmutableTreeNode(final ImmutableTreeNode parent, final NodeContentsFactory nodeContentsFactory, final String text, final Icon openIcon, final Icon closedIcon) {
    this(parent, nodeContentsFactory, new ConstantUiProvider(text, openIcon, closedIcon, null));
  }

  public ImmutableTreeNode(final ImmutableTreeNode parent, final NodeContentsFactory nodeContentsFactory, final UiProvider uiProvider) {
    this.parent = parent;
    // Children come before the value so createValue can read them.
    final List<ImmutableTreeNode> children = nodeContentsFactory.createChildren(this);
    // An empty result becomes the shared empty list so the identity tests in isLeaf and
    // getAllowsChildren treat the node as a leaf; otherwise a copy is kept, so later edits to the
    // factory's list do not reach this node.
    this.children = children.size() == 0 ? Collections.<ImmutableTreeNode>emptyList() : Collections.unmodifiableList(new ArrayList<ImmutableTreeNode>(children));
    this.value = nodeContentsFactory.createValue(this, this.children);
    this.uiProvider = uiProvider;
    int nodeCount = 1;
    // Sums subtree sizes, e.g. two leaves plus a child holding two leaves give 1 + 1 + 1 + 3 = 6.
    for (final ImmutableTreeNode child : children) {
      nodeCount += child.nodeCount;
    }
    this.nodeCount = nodeCount;
  }

  public Object getValue() {
    return this.value;
  }

  public int getNodeCount() {
    return this.nodeCount;
  }

  public ImmutableTreeNode getNode(final int index) {
    return getNode(index, null);
  }

  /**
   * Counts in preorder: 0 is this node, then each child's whole subtree in order. With child
   * counts [1,3], index 3 gives offset 2, skips child 0 (offset 1), and descends into child 1 at
   * index 1, adding 1 to pathCollector. The collector receives child positions from this node
   * downward.
   */
  public ImmutableTreeNode getNode(final int index, final List<Integer> pathCollector) {
    if (index >= this.nodeCount) {
      throw new IndexOutOfBoundsException("index " + index + " is out of bounds [0," + this.nodeCount + "[");
    }
    if (index == 0) {
      return this;
    }
    int offset = index - 1;
    for (int i = 0, n = this.children.size(); i < n; i++) {
      final ImmutableTreeNode child = this.children.get(i);
      if (child.nodeCount > offset) {
        if (pathCollector != null) {
          pathCollector.add(i);
        }
        return child.getNode(offset, pathCollector);
      }
      offset -= child.nodeCount;
    }
    // Reached only if nodeCount differed from 1 plus the children's counts, which the constructors
    // always keep equal.
    throw new AssertionError();
  }

  @Override
  public Enumeration<ImmutableTreeNode> children() {
    return this.children.size() == 0 ? EnumerationTools.<ImmutableTreeNode>emptyEnumeration() : EnumerationTools.<ImmutableTreeNode>asEnumeration(this.children.iterator());
  }

  public List<ImmutableTreeNode> getChildren() {
    return this.children;
  }

  @Override
  public boolean getAllowsChildren() {
    // True only for nodes with at least one child, the inverse of isLeaf.
    return this.children != Collections.EMPTY_LIST;
  }

  @Override
  public TreeNode getChildAt(final int childIndex) {
    return this.children.get(childIndex);
  }

  @Override
  public int getChildCount() {
    return this.children.size();
  }

  @Override
  public int getIndex(final TreeNode node) {
    // ImmutableTreeNode does not override equals, so this matches by identity.
    return this.children.indexOf(node);
  }

  @Override
  public TreeNode getParent() {
    return this.parent;
  }

  @Override
  public boolean isLeaf() {
    return this.children == Collections.EMPTY_LIST;
  }

  @Override
  public String toString() {
    // JTree's default renderer shows toString, so the UiProvider text becomes the label.
    return this.uiProvider.getText(this);
  }

  public String getText() {
    return this.uiProvider.getText(this);
  }

  public Icon getOpenIcon() {
    return this.uiProvider.getOpenIcon(this);
  }

  public Icon getClosedIcon() {
    return this.uiProvider.getClosedIcon(this);
  }

  public Icon getLeafIcon() {
    return this.uiProvider.getLeafIcon(this);
  }

}
