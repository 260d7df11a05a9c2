package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.function.IntToDoubleFunction;

import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/** Draws a tree of a hierarchy, such as a dendrogram next to a heat map. */
public class TreeNode extends ChildDrawingNode {
  
  /** Mirrors the x coordinate. */
  private static final AffineTransform MIRROR_Y_EQ_ZERO = new AffineTransform(-1.0, 0.0, 0.0, 1.0, 0.0, 0.0);
  
  /**
   * Maps (x, y) to (y, -x), so depth grows upward and the leaves run along screen x. Leading
   * horizontal trees use it, and ROTATE_PI_HALF_MINUS is its inverse.
   */
  private static final AffineTransform ROTATE_PI_HALF_PLUS = new AffineTransform(0.0, -1.0, 1.0, 0.0, 0.0, 0.0);
  
  /**
   * Maps (x, y) to (-y, x), which undoes ROTATE_PI_HALF_PLUS.
   */
  private static final AffineTransform ROTATE_PI_HALF_MINUS = new AffineTransform(0.0, 1.0, -1.0, 0.0, 0.0, 0.0);
  
  /**
   * Swaps x and y and is its own inverse, so trailing horizontal trees grow downward.
   */
  private static final AffineTransform MIRROR_X_EQ_Y = new AffineTransform(0.0, 1.0, 1.0, 0.0, 0.0, 0.0);
  
  /**
   * Trailing vertical trees are drawn directly in model space: leaves along y, depth along
   * positive x.
   */
  private static final AffineTransform ID = new AffineTransform();
  
  /** The color of lines in the outline. */
  private static final Color LINE_COLOR = Color.BLACK;
  
  /** The line width in the outline. */
  private static final float LINE_WIDTH = 1.0f;
  
  /** Half the line width in the outline. */
  private static final double HALF_LINE_WIDTH = 0.5 * LINE_WIDTH;
  
  /** The minimum distance between drawn tree levels and siblings. */
  private static final double MIN_DIST = 3.0;
  
  /** For mouse events. Pretend a mouse event is on a node if it is inside this distance from a node. */
  private static final double MOUSE_PRECISION = 5.0;
  
  /** Provides the tree, the drawing parameters and the callbacks. */
  private final TreeNodePresentationModel treeNodeModel;
  
  /**
   * Picks the transform pair and which isShown flag applies.
   */
  private final boolean leading;
  
  /** The original tree. */
  private final int[] originalTree;
  
  /** The number of leafs in the tree. */
  private final int leafCount;
  
  /** The number of levels in the tree. */
  private final int levelCount;
  
  /** {@code true} iff horizontal. */
  private final boolean horizontal;
  
  /** Fires a repaint event when the tree changes. */
  private final ChangeListener presentationModelListener = e -> repaint();
  
  /** Updates highlighted nodes. */
  private final MouseInputListener mouseInputListener = new TreeNodeMouseListener();
  
  /** The extension of the base lines at the leaves. */
  private double baseLineExtension;

  // Temp working arrays. These are "compressed" as merging progresses, thus containing only the top-level subtrees at the current level in the tree.
  // When two siblings are merged, the value of the merged node is the average of the two.
  // In the started tree leaf i is at (i + 0.5) * rowHeight, unless a leaf offset provider is given.
  
  /** The parent of each node in the working tree. */
  private final int[] workingTree;
  
  /** The node heights (x-values after translation). */
  private final double[] base;
  
  /** Host for the start of the connector (in rows). */
  private final double[] connectorStart;
  
  /** The number of leaves under each node. */
  private final int[] coverageCount;
  
  /** Used to compute the extent of the leaf set under each internal node. */
  private final double[] coverageStart;
  
  /** Used to compute the extent of the leaf set under each internal node. */
  private final double[] coverageEnd;
  
  /** {@code true} if the node is highlighted. */
  private final boolean[] highlighted;

  /** The current image to outer model coordinate transform. */
  private final AffineTransform transform;
  
  /** For converting image coordinates to model coordinates. */
  private final AffineTransform invTransform;
  
  /** The bounds of the tree in model coordinates, including the base line extension. */
  private final Rectangle2D bounds = new Rectangle2D.Double();

  /** The height of this TreeNode; cached here to allow efficient retrieval of the last known height. */
  private double height;

  /** The width of this TreeNode; cached here to allow efficient retrieval of the last known width. */
  private double width;
  
  /** The row height; cached here to allow efficient retrieval of the last known row height. */
  private double rowHeight;
  
  /** Positions (x, y pairs) of the drawn internal nodes, used for mouse lookups. */
  private final double[] internalNodes;
  
  /**
   * If non-null, gives each leaf's absolute y position in model space in place of (i + 0.5) *
   * rowHeight.
   */
  private IntToDoubleFunction leafOffsetProvider;
  
  /**
   * Create the tree node.
   * 
   * @param environment the environment providing parameters and callbacks
   * @param leading {@code true} for leading nodes, {@code false} for trailing
   */
  public TreeNode(TreeNodePresentationModel environment, boolean leading) {
    this(environment, leading, null);
  }
  
  /**
   * Create the tree node.
   * 
   * @param environment the environment providing parameters and callbacks
   * @param leading {@code true} for leading nodes, {@code false} for trailing
   * @param leafOffsetProvider a function mapping a leaf index to an absolute offset, if {@code null} leaves will be evenly spaced around the visible area
   */
  public TreeNode(TreeNodePresentationModel environment, boolean leading, IntToDoubleFunction leafOffsetProvider) {
    
    this.treeNodeModel = environment;
    this.leading = leading;
    this.leafOffsetProvider = leafOffsetProvider;
    this.originalTree = environment.getTree();
    // Compaction writes only indices below leafCount, so entries at internal node indices keep
    // their original parents for the merge step to read.
    this.workingTree = new int[originalTree.length];
    
    this.leafCount = environment.getLeafCount();
    this.levelCount = environment.getLevelCount();
    this.horizontal = environment.isHorizontal();
    
    // Sized by leafCount, because the compacted list of top-level subtrees never holds more
    // entries than there are leaves.
    this.base = new double[leafCount];
    this.connectorStart = new double[leafCount];
    this.coverageCount = new int[leafCount];
    this.coverageStart = new double[leafCount];
    this.coverageEnd = new double[leafCount];
    this.highlighted = new boolean[leafCount];

    // One (x, y) pair for each internal node, that is, the node count minus the leaves.
    this.internalNodes = new double[2 * (originalTree.length - leafCount)];
    
    // Each branch pairs a transform with its inverse. In model space the leaves always run along y
    // and depth along x.
    if (leading) {
      if (horizontal) {
        this.transform = ROTATE_PI_HALF_PLUS;
        this.invTransform = ROTATE_PI_HALF_MINUS;
      }
      else {
        this.transform = MIRROR_Y_EQ_ZERO;
        this.invTransform = MIRROR_Y_EQ_ZERO;
      }
    }
    else {
      if (horizontal) {
        this.transform = MIRROR_X_EQ_Y;
        this.invTransform = MIRROR_X_EQ_Y;
      }
      else {
        this.transform = ID;
        this.invTransform = ID;
      }
    }
  }

  @Override
  protected boolean isInside(double x, double y) {
    // Hit tests run in model space, so the point is mapped back first. The bounds are those of the
    // last draw.
    double[] point = {x, y};
    invTransform.transform(point, 0, point, 0, 1);
    return bounds.contains(point[0], point[1]);
  }
  
  public void activate() {
    treeNodeModel.addChangeListener(presentationModelListener);
    if (treeNodeModel.isSelectionSupported()) {
      addMouseInputListener(mouseInputListener);
    }
  }

  public void deactivate() {
    if (treeNodeModel.isSelectionSupported()) {
      removeMouseInputListener(mouseInputListener);
    }
    treeNodeModel.removeChangeListener(presentationModelListener);
  }

  
  /**
   * Get the (original) tree node for the specified mouse event.
   * 
   * @param e the mouse event
   * @return the (original) internal tree node near the specified mouse event, -1 if none is near
   */
  private int toNode(MouseEvent e) {
    // The event must be a ClcMouseEvent, which gives double precision coordinates.
    ClcMouseEvent event = (ClcMouseEvent) e;
    Point2D point = new Point2D.Double(event.getDoubleX(), event.getDoubleY());
    invTransform.transform(point, point);
    
    int closest = -1;
    double distToClosest = Double.POSITIVE_INFINITY;
  
    // Slot k holds the position of the k-th merge in drawing order and maps to node leafCount + k.
    // Merges on undrawn levels write no slot.
    for (int i = 0; i < internalNodes.length; i += 2) {
      double dist = point.distance(internalNodes[i], internalNodes[i + 1]);
      if (dist < distToClosest) {
        closest = i / 2;
        distToClosest = dist;
      }
    }

    // Only internal nodes strictly closer than MOUSE_PRECISION count; leaves are never returned.
    if (distToClosest < MOUSE_PRECISION) {
      return closest + leafCount;
    }
    return -1;
  }

  /**
   * Update the line extension at the leaves.
   * 
   * @param baseLineExtension the line extension at the leaves
   */
  public void setBaseLineExtension(double baseLineExtension) {
    this.baseLineExtension = baseLineExtension;
  }

  private final Point2D internalDrawUpperLeft = new Point2D.Double();
  private final Point2D internalDrawLowerRight = new Point2D.Double();  
  private final Rectangle2D internalDrawRect = new Rectangle2D.Double();
  @Override
  protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
    // Draws only on the bottom-most layer, and only if this side's tree is shown.
    if (DrawingLayer.isBottomMost(drawingLayer) && treeNodeModel.isShown(leading)) {

      internalDrawUpperLeft.setLocation(minX, minY);
      internalDrawLowerRight.setLocation(maxX, maxY);
      // Mirrors and rotations can swap the clip corners, so the rectangle is rebuilt with
      // setFrameFromDiagonal.
      invTransform.transform(internalDrawUpperLeft, internalDrawUpperLeft);
      invTransform.transform(internalDrawLowerRight, internalDrawLowerRight);
      
      internalDrawRect.setFrameFromDiagonal(internalDrawUpperLeft, internalDrawLowerRight);
      
      width = treeNodeModel.getTreeDepth();
      // A negative breadth means the tree spans the panel scale along the leaf axis.
      height = treeNodeModel.getTreeBreadth() < 0 ? (horizontal ? scaleX : scaleY) : treeNodeModel.getTreeBreadth();
      this.bounds.setFrame(-baseLineExtension, 0, baseLineExtension + width, height);
      
      // Returns before g2d is transformed, so nothing needs restoring here.
      if (!bounds.intersects(internalDrawRect)) {
        return DrawingResult.NORMAL;
      }
      
      double vRangeStart = internalDrawRect.getMinY();
      double vRangeEnd = internalDrawRect.getMaxY();
      
      // Each level gets at least MIN_DIST: a width of 30 over 20 levels gives 1.5, which is raised
      // to 3.0.
      double xDelta = Math.max(MIN_DIST, this.width / this.levelCount);
      
      // Restored at the end, after drawing in model space.
      AffineTransform oldTx = (AffineTransform) g2d.getTransform().clone();
      g2d.transform(transform);

      g2d.setColor(LINE_COLOR);
      // Example: a height of 200 with 10 leaves gives a rowHeight of 20, so leaf 0 sits at 10 and
      // leaf 9 at 190.
      rowHeight = height / leafCount;
      for (int i = 0; i < leafCount; i++) {
        base[i] = leafOffsetProvider != null ? leafOffsetProvider.applyAsDouble(i) : rowHeight * (i + 0.5);
        coverageStart[i] = base[i];
        coverageEnd[i] = base[i];
      }
      // The working arrays are rebuilt on every draw because merging overwrites them in place.
      System.arraycopy(originalTree, 0, workingTree, 0, originalTree.length);
      
      Arrays.fill(coverageCount, 1);
      Arrays.fill(highlighted, false);
      DoubleInt highlightedRange = treeNodeModel.getHighlightedRange();
      if (highlightedRange != null) {
        // Marks leaves from n1 inclusive to n2 exclusive.
        Arrays.fill(highlighted, highlightedRange.n1, highlightedRange.n2, true);
      }
      int baseLength = leafCount;
      int level = 0;
      boolean drawLevel = false;
      double xFrom = 0;
      // NaN marks a subtree that has no pending connector line.
      Arrays.fill(connectorStart, Double.NaN);
      double xTo = xFrom + xDelta;
      // Starts at one row and doubles per level, as a rough spacing of subtrees at that level.
      double siblingDistance = rowHeight;
      
      g2d.setStroke(new BasicStroke(LINE_WIDTH, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      int currentInternalNode = 0;
      // Each pass merges adjacent sibling pairs, one level per pass, until only the root is left
      // in slot 0. base[0] is read afterwards, so there must be at least one leaf.
      while (1 < baseLength) {
        int mergeCount = 0;
        int i = 0;
        boolean drewPreviousLevel = drawLevel;
        // Both tests only grow with level. Crowded levels near the leaves are skipped, and once a
        // level is drawn every later one is too. Skipped levels do not advance xFrom or xTo.
        drawLevel = MIN_DIST <= this.width / (this.levelCount - level) && MIN_DIST <= siblingDistance;
        // Leaf lines reach out to -baseLineExtension only at the first drawn level, and only for
        // rows at least 6 high.
        double leafConnectorExtension = !drewPreviousLevel && !(rowHeight < 6.0) ? baseLineExtension : 0;
        // At the first drawn level after skipped ones, a subtree with several leaves is shown as a
        // "|" bar over its leaves, because its inner structure was not drawn.
        while (i < baseLength) {
          
          boolean drawingCoverage = 0 < level && drawLevel && !drewPreviousLevel;
          
          int parent = workingTree[i];
          
          // Merge only if the left node is not the last in the array and they have the same parent.
          if (i != baseLength - 1 && workingTree[i + 1] == parent) {

            // In range of visible area?
            boolean drawCoverageLeft = drawingCoverage && 1 < coverageCount[i] && inRange(coverageStart[i], coverageEnd[i], vRangeStart, vRangeEnd);
            boolean drawCoverageRight = drawingCoverage && 1 < coverageCount[i + 1] && inRange(coverageStart[i + 1], coverageEnd[i + 1], vRangeStart, vRangeEnd);

            if (drawCoverageLeft) {
              drawCoverage(g2d, rowHeight, coverageStart[i], coverageEnd[i], xFrom, leafConnectorExtension, coverageCount[i], vRangeStart, vRangeEnd, highlighted[i]);
            }

            if (drawCoverageRight) {
              drawCoverage(g2d, rowHeight, coverageStart[i + 1], coverageEnd[i + 1], xFrom, leafConnectorExtension, coverageCount[i + 1], vRangeStart, vRangeEnd, highlighted[i + 1]);
            }
            
            // The wedge is drawn only if the span between the two siblings overlaps the clip.
            if (drawLevel && inRange(base[i], base[i + 1], vRangeStart, vRangeEnd)) {
   
              // In range of visible area?
              if (!Double.isNaN(connectorStart[i]) && inRange(base[i], vRangeStart, vRangeEnd)) {
                // Draws the pending line from where this subtree was carried over up to this
                // level's start.
                drawConnector(g2d, base[i], connectorStart[i], xFrom, highlighted[i]);
              }

              // In range of visible area?
              if (!Double.isNaN(connectorStart[i + 1]) && inRange(base[i + 1], vRangeStart, vRangeEnd)) {
                drawConnector(g2d, base[i + 1], connectorStart[i + 1], xFrom, highlighted[i + 1]);
              }
              // A bar at xFrom covers xFrom ± 0.5, so the arm starts at its outer edge, xFrom +
              // 0.5. With CAP_BUTT, lines end exactly at their endpoints.
              double leftFrom = xFrom - (drawCoverageLeft ? -HALF_LINE_WIDTH : leafConnectorExtension);
              // With no bar on this side, the arm reaches back half a width to line up with the
              // bars drawn at xFrom.
              if (drawingCoverage && !drawCoverageLeft && leafConnectorExtension == 0.0) {
                leftFrom -= HALF_LINE_WIDTH;
              }

              double rightFrom = xFrom - (drawCoverageRight ? -HALF_LINE_WIDTH : leafConnectorExtension);
              if (drawingCoverage && !drawCoverageRight && leafConnectorExtension == 0.0) {
                rightFrom -= HALF_LINE_WIDTH;
              }
              drawWedge(g2d, base[i], base[i + 1], leftFrom, rightFrom, xTo, highlighted[i], highlighted[i + 1]);
              
              // Recorded only when the wedge is drawn.
              internalNodes[currentInternalNode * 2] = xTo;
              internalNodes[currentInternalNode * 2 + 1] = (base[i] + base[i + 1]) / 2;
            }
            
            // The merged node sits midway between its children, so 10 and 30 give 20. Writes at i
            // - mergeCount never pass the read index i, so compacting in place is safe.
            base[i - mergeCount] = (base[i + 1] + base[i]) / 2; 
            // The merged node is parent, and its own parent comes from an internal node index,
            // which compaction never writes.
            workingTree[i - mergeCount] = workingTree[parent];
            // The wedge arms reach xTo, and the next level starts just past them, so no line is
            // pending.
            connectorStart[i - mergeCount] = Double.NaN;
            
            coverageStart[i - mergeCount] = coverageStart[i];
            coverageEnd[i - mergeCount] = coverageEnd[i + 1];
            coverageCount[i - mergeCount] = coverageCount[i] + coverageCount[i + 1];
            // A merged node is highlighted only if both of its children are.
            highlighted[i - mergeCount] = highlighted[i] && highlighted[i + 1];
            i += 2;
            mergeCount += 1;
            currentInternalNode += 1;
          }
          else {
            
            // In range of visible area?
            boolean drawCoverage = drawingCoverage && 1 < coverageCount[i] && inRange(coverageStart[i], coverageEnd[i], vRangeStart, vRangeEnd);
            
            if (drawCoverage) {
              drawCoverage(g2d, rowHeight, coverageStart[i], coverageEnd[i], xFrom, leafConnectorExtension, coverageCount[i], vRangeStart, vRangeEnd, highlighted[i]);
            }
            
            // An unmerged subtree at a drawn level remembers where its line starts, and the line
            // is drawn when the subtree merges. An existing start is kept.
            if (drawLevel && Double.isNaN(connectorStart[i])) {
              connectorStart[i] = xFrom - (drawCoverage ? -HALF_LINE_WIDTH : leafConnectorExtension);
              if (drawingCoverage && !drawCoverage && leafConnectorExtension == 0.0) {
                connectorStart[i] -= HALF_LINE_WIDTH;
              }
            }
            base[i - mergeCount] = base[i];
            workingTree[i - mergeCount] = parent;
            connectorStart[i - mergeCount] = connectorStart[i];
            coverageStart[i - mergeCount] = coverageStart[i];
            coverageEnd[i - mergeCount] = coverageEnd[i];
            coverageCount[i - mergeCount] = coverageCount[i];
            highlighted[i - mergeCount] = highlighted[i];
            i += 1;
          }
        }
        
        baseLength -= mergeCount;
        if (drawLevel) {
          // The next level starts at the outer edge of this level's vertical lines at xTo.
          xFrom = xTo + HALF_LINE_WIDTH;
          xTo += xDelta;
        }
        siblingDistance *= 2;
        level++;
      }
      
      // The root stem extends one more xDelta past the last level.
      if (inRange(base[0], vRangeStart, vRangeEnd)) {
        drawConnector(g2d, base[0], xFrom, xTo, highlighted[0]);
      }

      g2d.setTransform(oldTx);

    }
    return DrawingResult.NORMAL;
  }

  
  /**
   * The range includes both ends.
   */
  private boolean inRange(double d, double min, double max) {
    return min <= d && d <= max;
  }

  
  /**
   * True when [d1, d2] overlaps [min, max]. This expects d1 <= d2.
   */
  private boolean inRange(double d1, double d2, double min, double max) {
    return min <= d2 && d1 <= max;
  }
  
  
  private final GeneralPath wedgePath = new GeneralPath();

  
  /**
   * Draw the "<" part.
   * 
   * @param g2d the graphics context to draw in
   * @param startY the base line of the upper sub tree
   * @param endY the base line of the lower sub tree
   * @param startXLeft the start of the upper horizontal segment
   * @param startXRight the start of the lower segment
   * @param endX the end of the horizontal line segments
   * @param highlightedLeft {@code true} if the upper sub tree is highlighted
   * @param highlightedRight {@code true} if the lower sub tree is highlighted
   */
  private void drawWedge(Graphics2D g2d, double startY, double endY, double startXLeft, double startXRight, double endX, boolean highlightedLeft, boolean highlightedRight) {
    wedgePath.reset();
    wedgePath.moveTo((float) startXLeft, (float) startY);
    wedgePath.lineTo((float) endX, (float) startY);
    wedgePath.lineTo((float) endX, (float) endY);
    wedgePath.lineTo((float) startXRight, (float) endY);
    g2d.draw(wedgePath);
    // If both sides are highlighted, the whole wedge is highlighted; if only one is, only that
    // side's arm is.
    if (highlightedLeft || highlightedRight) {
      if (highlightedLeft && highlightedRight) {
        HighlightTools.highlightPart(g2d, wedgePath);
      } else if (highlightedLeft) {
        HighlightTools.highlightPart(g2d, new Line2D.Double(startXLeft, startY, endX, startY));
      } else if (highlightedRight) {
        HighlightTools.highlightPart(g2d, new Line2D.Double(startXRight, endY, endX, endY));
      }
    }
  }

  
  private final Line2D connector = new Line2D.Double();
  
  /**
   * Draw an "-" to connect a tree node leaf to the root of a subtree.
   * 
   * @param g2d the graphics context to draw in
   * @param y the y position in model coordinates
   * @param startX the starting coordinate (typically at the base line of the tree to connect to)
   * @param endX the ending coordinate (typically the end of the line segment of wedge to connect to)
   * @param highlighted {@code true} if highlighted
   */
  private void drawConnector(Graphics2D g2d, double y, double startX, double endX, boolean highlighted) {
    connector.setLine(startX, y, endX, y);
    g2d.draw(connector);
    if (highlighted) {
      HighlightTools.highlightPart(g2d, connector);
    }
  }
  
  
  private final Line2D coverage = new Line2D.Double();
  
  /**
   * Draw an "|" as the base line of a group of sub tree leaves.
   * 
   * @param g2d the graphics context to draw in
   * @param rowHeight the height of a row
   * @param startY the y position of the top model coordinates
   * @param endY the y position of the bottom in model coordinates
   * @param x the x position in model coordinates
   * @param leafConnectorExtension the extension of the base line at leaves
   * @param coverageCount the number of tree leaves under the subtree
   * @param rangeStart the first drawable screen y position
   * @param rangeEnd the last drawable screen y position
   * @param highlighted {@code true} if highlighted
   */
  private void drawCoverage(Graphics2D g2d, double rowHeight, double startY, double endY, double x, double leafConnectorExtension, int coverageCount, double rangeStart, double rangeEnd, boolean highlighted) {
    double adjustedX = x;
    // With no leaf lines, the bar overhangs the outer leaves by 3/8 of a row, so a rowHeight of 16
    // gives 6. With leaf lines, it overhangs by half a line width to cover their ends.
    double coverageExtension = leafConnectorExtension == 0.0 ?  3.0 * rowHeight / 8.0 : HALF_LINE_WIDTH;
    coverage.setLine(adjustedX, startY - coverageExtension, adjustedX, endY + coverageExtension);
    g2d.draw(coverage);
    if (highlighted) {
      HighlightTools.highlightPart(g2d, coverage);
    }
    
    // Draw the leaf connectors.
    if (leafConnectorExtension != 0.0) {
      double xFrom = -leafConnectorExtension;
      double xTo = x - HALF_LINE_WIDTH;
      int i = 0;
      // Leaf lines are placed at rowHeight steps from startY in ascending order, so the loop can
      // stop once past rangeEnd.
      for (double y = startY; i < coverageCount; i++, y += rowHeight) {
        if (rangeEnd < y) {
          break;
        }
        if (rangeStart <= y) {
          coverage.setLine(xFrom, y, xTo, y);
          g2d.draw(coverage);
          if (highlighted) {
            HighlightTools.highlightPart(g2d, coverage);
          }
        }
      }
    }
  }



  /**
   * Updates highlighted nodes and selects nodes on a click.
   */
  private class TreeNodeMouseListener extends MouseInputAdapter {

    public void mouseMoved(MouseEvent e) {
      if (!treeNodeModel.isSelectionActive()) {
        return;
      }
      int node = toNode(e);
      // Moving off every node clears the highlight.
      if (0 <= node) {
        treeNodeModel.mouseMoved(e, node);
      }
      else {
        treeNodeModel.mouseExited();
      }
    }

    public void mousePressed(MouseEvent e) {
      if (!treeNodeModel.isSelectionActive()) {
        return;
      }
      // Presses away from any node are ignored.
      int node = toNode(e);
      if (0 <= node) {
        treeNodeModel.mousePressed(e, node);
      }
    }

    public void mouseExited(MouseEvent e) {
      if (!treeNodeModel.isSelectionActive()) {
        return;
      }
      treeNodeModel.mouseExited();
    }
  }    


}
