/*
 * Maps mouse coordinates over a vertical stack of block child nodes to sequence positions.
 * getIndex binary-searches the children by their vertical offset. getForwardBackwardPosition and
 * getPositionRangeAt decode that search result into the nearest child and the vertical distance to
 * it, then ask that child's position provider for letter positions. Subclasses supply the
 * children, their count and the lookup of sequence parts. The search only works if the children's
 * offsets rise with their index.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.framework.print.PrintTools;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AlignmentPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

public abstract class AbstractSequentialBlockNode extends SequentialChildNode implements ScalingSensitiveLayouter, ChildSizeTracker, Cleanupable {

  protected final AbstractSequentialEditorRootNode rootNode;

  protected final LinearSequenceTypeCanvasRendererContext canvasRendererContext;

  protected final SequenceTypeEditorModel editorModel;

  protected final ChildSizeTracker childSizeTracker;
  

  public AbstractSequentialBlockNode(final PositionProvider letterPositionProvider,
      final PositionProvider linePositionProvider,
      final LinearSequenceTypeCanvasRendererContext canvasRendererContext,
      final AbstractSequentialEditorRootNode rootNode,
      final ChildSizeTracker childHeightTracker) {
    super(letterPositionProvider, linePositionProvider);
    this.canvasRendererContext = canvasRendererContext;
    // The editor model is read from the context once, at construction, and cached here.
    editorModel = canvasRendererContext.getEditorModel();
    this.rootNode = rootNode;
    this.childSizeTracker = childHeightTracker;
  }
  
  
  /** @return number of child nodes */
  public abstract int getBlockChildNodeCount();

  /** @return the child at the given index */
  public abstract AbstractSequentialBlockChildNode getBlockChildNode(final int index);

  /** @return selectable at the x and y position */
  public abstract SequencePart getSequencePart(final double x, final double y);

  /** @return the child index at the selectable */
  public abstract int getChildNodeIndexForSequencePart(final SequencePart sequencePart);

  
  /**
   * Returns a backward and a forward position for a point; inside a row both are the same letter,
   * and in the gap between rows they are the end of the earlier row and the start of the later
   * one.
   */
  protected ForwardBackwardPosition getForwardBackwardPosition(final double x, final double y) {
    final int index = getIndex(y);
    double dist = 0;
    int nodeNumber = index;
    int alternativeNodeNumber = index;
    boolean beforeFirst = false;
    boolean afterLast = false;
    
    // getIndex gives -1 when y lies above the first child's offset, so only the first child is
    // used, and the distance is measured upward.
    if (index == -1) {
      beforeFirst = true;
      nodeNumber = 0;
      alternativeNodeNumber = nodeNumber;
      dist = getBlockChildNode(nodeNumber).getFullOffsetY() - y;
    } else if (index == -(getBlockChildNodeCount() + 1)) {
      afterLast = true;
      nodeNumber = getBlockChildNodeCount() - 1;
      alternativeNodeNumber = nodeNumber;
      dist = y - getBlockChildNode(nodeNumber).getFullOffsetY();
    } else if (index < 0) {
      nodeNumber = -(index + 2);
      alternativeNodeNumber = -(index + 1);
      dist = y - getBlockChildNode(nodeNumber).getFullOffsetY();
      if (-(index + 1) < getBlockChildNodeCount()) {
        final double d = getBlockChildNode(-(index + 1)).getFullOffsetY() - y;
        if (d < dist) {
          nodeNumber = -(index + 1);
          alternativeNodeNumber = -(index + 2);
          dist = d;
        }
      }
    }

    final AbstractSequentialBlockChildNode blockChildNode = getBlockChildNode(nodeNumber);
    final AbstractSequentialBlockChildNode alternativeBlockChildNode = getBlockChildNode(alternativeNodeNumber);
    
    SequencePart sequencePart = blockChildNode.getSequencePart();
    int childIndex = blockChildNode.getChildIndex(x - blockChildNode.getFullOffsetX(), y - blockChildNode.getFullOffsetY());

    SequencePart alternativeSequencePart = alternativeBlockChildNode.getSequencePart();
    int alternativeChildIndex = alternativeBlockChildNode.getChildIndex(x - alternativeBlockChildNode.getFullOffsetX(), 
        y - alternativeBlockChildNode.getFullOffsetY());

    final PositionProvider currentPositionProvider = blockChildNode.getCurrentPositionProvider();
    final AlignmentPosition backwardPosition;
    final AlignmentPosition forwardPosition;
    // On a double-stranded layout, a point within the child's sequence distance picks the plus
    // strand on or above the offset and the minus strand below it.
    if (editorModel.getLayoutModel().isDoubleStranded() && dist < blockChildNode.getSequenceDistance()) {
      final int position = currentPositionProvider.getPosition(x, scaleX);
      Region.Strand strand = Region.STRAND_PLUS;
      if (y > blockChildNode.getFullOffsetY()) {
        strand = Region.STRAND_MINUS;
      }
      backwardPosition = new AlignmentPosition(sequencePart.forChild(childIndex), position, strand);
      forwardPosition = new AlignmentPosition(sequencePart.forChild(childIndex), position, strand);
    } else if (dist < 10) {
      final int position = currentPositionProvider.getPosition(x, scaleX);
      backwardPosition = new AlignmentPosition(sequencePart.forChild(childIndex), position);
      forwardPosition = new AlignmentPosition(sequencePart.forChild(childIndex), position);
    } else {
      // Start and end come from the nearer child's provider and apply to both rows.
      final int startPosition = currentPositionProvider.getStartPosition().position;
      final int endPosition = currentPositionProvider.getEndPosition().position;
      
      // Sorts the two parts so sequencePart is the earlier one by compareTo, swapping the child
      // indices with them so each index stays with its part.
      if (alternativeSequencePart.compareTo(sequencePart) < 0) {
        SequencePart tmp = sequencePart;
        sequencePart = alternativeSequencePart;
        alternativeSequencePart = tmp;
        int tmp2 = childIndex;
        childIndex = alternativeChildIndex;
        alternativeChildIndex = tmp2;
      }
      
      // Above the first row both parts are the same, so both positions fall on its start; below
      // the last row, both fall on its end.
      if (beforeFirst) {
        backwardPosition = new AlignmentPosition(sequencePart.forChild(childIndex), startPosition);
      } else {
        backwardPosition = new AlignmentPosition(sequencePart.forChild(childIndex), endPosition);
      }
      if (afterLast) {
        forwardPosition = new AlignmentPosition(alternativeSequencePart.forChild(alternativeChildIndex), endPosition);
      } else {
        forwardPosition = new AlignmentPosition(alternativeSequencePart.forChild(alternativeChildIndex), startPosition);
      }
    }
    return new ForwardBackwardPosition(forwardPosition, backwardPosition);
  }

  /**
   * Uses the same decoding as getForwardBackwardPosition, written with ~index, which equals
   * -(index+1); so ~index - 1 is the upper child and ~index the lower one.
   */
  protected MousePositionRange getPositionRangeAt(final double x, final double y) {
    final int index = getIndex(y);

    double dist = 0;
    int nodeNumber = index;
    if (index == -1) {
      nodeNumber = 0;
      dist = getBlockChildNode(nodeNumber).getFullOffsetY() - y;
    } else if (index == -(getBlockChildNodeCount() + 1)) {
      nodeNumber = getBlockChildNodeCount() - 1;
      dist = y - getBlockChildNode(nodeNumber).getFullOffsetY();
    } else if (index < 0) {
      nodeNumber = ~index - 1;
      dist = y - getBlockChildNode(nodeNumber).getFullOffsetY();
      if (~index < getBlockChildNodeCount()) {
        final double d = getBlockChildNode(~index).getFullOffsetY() - y;
        if (d < dist) {
          nodeNumber = ~index;
          dist = d;
        }
      }
    }
    
    // The distance passed on is always measured to the chosen child, which decides the strand and
    // threshold tests in the overload.
    return getPositionRangeAt(x, y, dist, nodeNumber);
  }

  /** Position marker at the given mouse coordinate given the nearest sequence. */
  protected MousePositionRange getPositionRangeAt(final double x, final double y, final double dist, final int nodeNumber) {
    // Returns null when the point is off every letter or farther than the thresholds, so callers
    // must handle null.
    final AbstractSequentialBlockChildNode blockChildNode = getBlockChildNode(nodeNumber);
    final SequencePart sequencePart = blockChildNode.getSequencePart();
    final int childIndex = blockChildNode.getChildIndex(x - blockChildNode.getFullOffsetX(), y - blockChildNode.getFullOffsetY());
    // A negative child index means no child lies under the point.
    if (childIndex < 0) return null;
    final PositionProvider currentPositionProvider = blockChildNode.getCurrentPositionProvider();
    if (editorModel.getLayoutModel().isDoubleStranded() && dist < blockChildNode.getSequenceDistance()) {
      // Samples x-2 and x+2; if both map to the same position, the pointer sits on one letter and
      // getSingletonRange picks its boundary, and otherwise a range over the two positions is
      // returned.
      int first = currentPositionProvider.getPosition(x - 2, scaleX);
      int last = currentPositionProvider.getPosition(x + 2, scaleX);
      Region.Strand strand = Region.STRAND_PLUS;
      if (y > blockChildNode.getFullOffsetY()) {
        strand = Region.STRAND_MINUS;
      }
      if (last == first) {
        return getSingletonRange(x, sequencePart.forChild(childIndex), currentPositionProvider, first, strand);
      }
      return new MousePositionRange(rootNode, sequencePart.forChild(childIndex), strand, first, last);
    } else if (dist < 10) {
      int first = currentPositionProvider.getPosition(x - 2, scaleX);
      int last = currentPositionProvider.getPosition(x + 2, scaleX);
      if (first == last) {
        return getSingletonRange(x, sequencePart.forChild(childIndex), currentPositionProvider, first, Region.STRAND_UNDEFINED);
      }
      return new MousePositionRange(rootNode, sequencePart.forChild(childIndex), first, last);
    }
    // Points farther than 10 from the nearest child, and outside the strand case, give no range.
    return null;
  }

  /** Marks one letter in a linear sequence depending on which instance the user is closest to. */
  private MousePositionRange getSingletonRange(final double x, 
      final SequencePart sequencePart, final PositionProvider currentPositionProvider,
      final int first, final Region.Strand strand) {
    // Measures the pointer against three coordinates of the same letter: its backward edge, its
    // plain position and its forward edge.
    final double exactXBack = currentPositionProvider.getCoordinate(first, RenderPosition.DIRECTION_BACKWARD, scaleX);
    final double exactXNo = currentPositionProvider.getCoordinate(first, scaleX);
    final double exactXForw = currentPositionProvider.getCoordinate(first, RenderPosition.DIRECTION_FORWARD, scaleX);
    final double distBack = Math.abs(x - exactXBack);
    final double distNo = Math.abs(x - exactXNo);
    final double distForw = Math.abs(x - exactXForw);
    // Gives up if all three lie more than 4 away; distNo is only used in this check.
    if (4 < distBack && 4 < distNo && 4 < distForw) return null;
    // Equal backward and forward distances choose DIRECTION_NO; otherwise the nearer edge wins.
    if (distBack == distForw) {
      return new MousePositionRange(rootNode, sequencePart, strand, first, RenderPosition.DIRECTION_NO);
    } else if (distBack < distForw) {
      return new MousePositionRange(rootNode, sequencePart, strand, first, RenderPosition.DIRECTION_BACKWARD);
    } else {
      return new MousePositionRange(rootNode, sequencePart, strand, first, RenderPosition.DIRECTION_FORWARD);
    }
  }
  
  /** @return the index of the block child node */
  protected int getIndex(final double y) {
    // Binary search over the children's offsets: returns the child index on an exact match, else
    // -(insertion point + 1). Example: offsets 0, 50 and 100 give -1 for y=-5 and -4 for y=150.
    int low = 0;
    int high = getBlockChildNodeCount() - 1;

    while (low <= high) {
      // The unsigned shift halves low+high correctly even if the sum overflows int.
      final int mid = (low + high) >>> 1;
      final double midVal = getBlockChildNode(mid).getFullOffsetY();
      if (midVal < y) {
        low = mid + 1;
      } else if (y < midVal) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low + 1);
  }
  
  public double[] getVerticalPositionRanges(final double start, final double end, final double maxWidth) {
    // Gathers the children into an array in index order, which PrintTools takes to compute the
    // vertical ranges between start and end.
    final AbstractSequentialBlockChildNode[] childNodes = new AbstractSequentialBlockChildNode[getBlockChildNodeCount()];
    for (int i = 0; i < childNodes.length; i++) {
      childNodes[i] = getBlockChildNode(i);
    }
    return PrintTools.getVerticalPositionRanges(childNodes, start, end, maxWidth);
  }
  
  @Override
  public void cleanup() {
    // Null children are skipped; each other child is cleaned up once.
    int n = getBlockChildNodeCount();
    for (int i = 0; i < n; i++) {
      AbstractSequentialBlockChildNode child = getBlockChildNode(i);
      if (child != null) {
        child.cleanup();
      }
    }
  }
  
}
