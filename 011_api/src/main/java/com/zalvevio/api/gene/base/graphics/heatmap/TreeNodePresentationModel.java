package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.main.base.experiment.statistics.TreeTools;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Methods that the outside need to do to draw and interact with a tree drawn by the {@link TreeNode} class. */
public class TreeNodePresentationModel {
  
  /** No node highlighted. */
  private static final int NONE_INDEX = -1;
  
  /**
   * Per-level spacing for FIT_TO_TREE. It equals MIN_DIST in TreeNode, so a fitted tree passes the
   * width test at every level and gets xDelta exactly 3.
   */
  private static final double PREFERRED_TREE_LEVEL_SEPARATION = 3.0;
  
  /**
   * Copy-on-write, so listeners may be added or removed during fireChangeEvent; each loop walks a
   * snapshot.
   */
  private final List<ChangeListener> listeners;
  /**
   * One event, with this model as its source, is reused for every notification.
   */
  private final ChangeEvent changeEvent;
  private final Environment environment;
  
  /** The tree. */
  private int[] tree;
  
  private int leafCount;
  private int levelCount;
  private int highlightedNode = NONE_INDEX;
  private DoubleInt highlightedRange = null;
  /**
   * A negative value means no override, and TreeNode then uses the panel scale.
   */
  private double treeBreadth = -1;

  
  /**
   * Create the environment for drawing a tree.
   * 
   * @param environment provides drawing parameters and outputs mouse events
   */
  public TreeNodePresentationModel(Environment environment) {
    this.environment = environment;
    listeners = new CopyOnWriteArrayList<>();
    changeEvent = new ChangeEvent(this);
    recompute();
  }
  
  
  /**
   * Only the constructor calls this, so the tree, level count and leaf count stay fixed for the
   * model's lifetime.
   */
  private void recompute() {
    tree = environment.getTree();
    levelCount = TreeTools.getLevelCount(tree);
    leafCount = TreeTools.getLeafCount(tree);
  }

  /**
   * Get the highlighted node, which is either an internal node or a leaf.
   * 
   * @return the highlighted node
   */
  int getHighlightedNode() {
    return highlightedNode;
  }
  
  /**
   * Get the range of leaves in the sub tree of the highlighted node,
   * @return {@code null} if no node is highlighted
   */
  DoubleInt getHighlightedRange() {
    if (highlightedRange == null) {
      return null;
    }
    // Hands out a new DoubleInt built from the stored range, not the stored object.
    return new DoubleInt(highlightedRange);
  }
  
  /**
   * Set the node;
   *
   * @param highlightedNode the currently highlighted node, negative to turn off
   */
  private void setHighlightedNode(int highlightedNode) {
    // Fires only on an actual change, so moving within one node does not repaint again.
    if (this.highlightedNode != highlightedNode) {
      this.highlightedNode = highlightedNode;
      if (highlightedNode == NONE_INDEX) {
        highlightedRange = null;
      }
      else {
        // The leaves under the node, which TreeNode reads as [n1, n2).
        highlightedRange = TreeTools.getLeafCoverage(tree, highlightedNode);
      }
      fireChangeEvent();
    }
  }
  
  /**
   * {@code true} iff selections are implemented and supported by the {@link Environment#onSelected(MouseEvent, int, int)} method.
   * 
   * @return {@code true} iff selections are implemented and supported
   */
  boolean isSelectionSupported() {
    return environment.isSelectionSupported();
  }

  /**
   * Get the tree.
   * 
   * @return the tree
   */
  int[] getTree() {
    // The clone keeps TreeNode's array separate from this model's array.
    return tree.clone();
  }
  
  /**
   * Get the node count.
   * 
   * @return the node count
   */
  int getNodeCount() {
    return tree.length;
  }

  /**
   * Get the leaf count.
   * 
   * @return the leaf count
   */
  int getLeafCount() {
    return leafCount;
  }

  /**
   * Get the number of levels in the tree.
   * 
   * @return the number of levels in the tree
   */
  int getLevelCount() {
    return levelCount;
  }
  
  /**
   * Get the depth of the tree, which is the widht in model space.
   * 
   * @return the depth of the tree
   */
  public double getTreeDepth() {
    TreeSize treeSize = environment.getTreeSize();
    if (treeSize == TreeSize.FIT_TO_TREE) {
      // The infinite FIT_TO_TREE size is replaced here: 12 levels give a depth of 36.
      return PREFERRED_TREE_LEVEL_SEPARATION * levelCount;
    }
    return treeSize.size();
  }
  
  /**
   * Get the overriding breadth of the tree in image coordinates.
   * 
   * @return the breadth of the tree in image coordinates, negative if the panel size is used
   */
  public double getTreeBreadth() {
    return this.treeBreadth;
  }
  
  /**
   * Override the full panel tree breadth, until the client calls this method again with a negative value.
   * 
   * @param treeBreadth the overriding breadth of the tree in image coordinates
   */
  public void setTreeBreadth(double treeBreadth) {
    this.treeBreadth = treeBreadth;
  }
  
  /**
   * The orientation of the tree.
   * 
   * @return the orientation of the tree/leafs
   */
  boolean isHorizontal() {
    return environment.isHorizontal();
  }

  /**
   * Whether the leading or the trailing tree should be shown.
   * 
   * @param leading {@code true} iff the leading (upper/left) tree
   * @return {@code true} iff the specified tree should be shown
   */
  public boolean isShown(boolean leading) {
    // If drawing the leading tree.
    return leading && environment.isShowLeading()
        // If drawing the trailing tree.
        || !leading && environment.isShowTrailing();
  }

  
  /**
   * Add a model change listener.
   * 
   * @param listener the listener to add
   */
  void addChangeListener(ChangeListener listener) {
    listeners.add(listener);
  }


  /**
   * Remove a model change listener.
   * 
   * @param listener the listener to remove
   */
  void removeChangeListener(ChangeListener listener) {
    listeners.remove(listener);
  }


  
  /**
   * Is selection active? Currently the same as {@link #isSelectionSupported()}.
   * 
   * @return {@code true} iff selection is active
   */
  boolean isSelectionActive() {
    return isSelectionSupported();
  }

  /**
   * The mouse moved across the specified node.
   * 
   * @param e the mouse event
   * @param node the node moved upon
   */
  void mouseMoved(MouseEvent e, int node) {
    setHighlightedNode(node);
  }

  /**
   * The mouse was pressed (down) on the specified node.
   * 
   * @param e the mouse event
   * @param node the node pressed
   */
  void mousePressed(MouseEvent e, int node) {
    DrawingContext drawingContext = environment.getDrawingContext();
    // Only SELECT_MODE selects; presses in other modes are ignored.
    if (drawingContext.getMouseMode() != MouseMode.SELECT_MODE) {
      return;
    }
    // A leaf selects the one-leaf range [node, node + 1); an internal node selects the leaves it
    // covers.
    if (node < leafCount) {
      environment.onSelected(e, node, node + 1);
    }
    else {
      DoubleInt coverage = TreeTools.getLeafCoverage(tree, node);
      environment.onSelected(e, coverage.n1, coverage.n2);
    }
  }

  /**
   * The mouse exited the reference panel.
   */
  void mouseExited() {
    setHighlightedNode(NONE_INDEX);
  }

  
  /**
   * The application calls this method when the 
   * graphics model has been updated to cause a model change. 
   */
  public void fireChangeEvent() {
    // Runs synchronously on the caller's thread, in registration order.
    for (ChangeListener listener : listeners) {
      listener.stateChanged(changeEvent);
    }
  }
  
  
  /**
   * Provides the client with the correct tree and connects mouse and highlight events with selections and sorting.
   */
  public interface Environment {
    
    /** Used to find out what to draw and tell what to select. */
    DrawingContext getDrawingContext();

    /** Get the current tree. */
    int[] getTree();

    /**
     * Horizontal or vertical.
     * 
     * @return {@code true} iff horizontal, {@code false} iff vertical orientation
     */
    boolean isHorizontal();
    
    /**
     * Show leading tree.
     * 
     * @return {@code true} iff leading (upper/left) dendrogram should be shown
     */
    boolean isShowLeading();

    /**
     * Show trailing tree.
     * 
     * @return {@code true} iff trailing  (lower/right) dendrogram should be shown
     */
    boolean isShowTrailing();

    /**
     * Get the tree size, which limits the tree painting area.
     * 
     * @return the tree  size
     */
    TreeSize getTreeSize();

    /**
     * {@code true} iff selections are implemented and supported by the {@link #onSelected(MouseEvent, int, int)} method.
     * 
     * @return {@code true} iff selections are implemented and supported
     */
    boolean isSelectionSupported();

    /**
     * On a selection of leaves. The subtree will typically be either a 
     * single leaf or an internal node with some leaves under it. This
     * method is only called if the correct mouse mode has been selected in the drawing context.
     * 
     * @param environmentEvent the trigging raw mouse pressed event
     * @param from inclusive start leaf of selection
     * @param to exclusive end leaf of selection
     * @throws UnsupportedOperationException if there's not support for selections
     */
    void onSelected(MouseEvent environmentEvent, int from, int to) throws UnsupportedOperationException;
    
  }
}
