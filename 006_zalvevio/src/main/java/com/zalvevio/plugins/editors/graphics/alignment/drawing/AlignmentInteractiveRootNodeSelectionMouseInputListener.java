/*
 * Handles mouse selection in the alignment editor. It picks the resize cursor at a selection edge,
 * decides whether a press lies inside a movable selection, resumes an existing selection when one
 * of its edges is grabbed, and turns a finished drag into the alignment's selection. Every method
 * reads the selection through the editor cast to AlignmentCanvasRendererContext. The first three
 * methods give null or false unless the selection has a region and the sequence under the mouse is
 * selected.
 */
package com.zalvevio.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AlignmentPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.plugins.editors.graphics.AbstractInteractiveRootNodeSelectionMouseInputListener;

import java.awt.Cursor;
import java.util.Iterator;

public class AlignmentInteractiveRootNodeSelectionMouseInputListener
  extends AbstractInteractiveRootNodeSelectionMouseInputListener
  implements RootNodeSelectionMouseInputListener {

  private final AlignmentRootNode rootNode;
  private final AlignmentEditor editor;

  public AlignmentInteractiveRootNodeSelectionMouseInputListener(
    AlignmentRootNode rootNode,
    AlignmentEditor editor) {
    super(rootNode, editor);
    this.rootNode = rootNode;
    this.editor = editor;
  }

  /**
   * Walks the region's intervals in order. The first interval whose first position falls in the
   * mouse range gives the west-resize cursor, and one whose last position does gives the
   * east-resize cursor. null is returned when no edge matches.
   */
  protected java.awt.Cursor getCursorForSelectionEndDragPoint(MousePositionRange mousePositionRange) {
    AlignmentSelection selection = ((AlignmentCanvasRendererContext) editor)
      .getEditorModel()
      .getAlignment()
      .getSelection();
    Region region = selection.getRegion();
    if (region == null) {
      return null;
    }

    if (!selection.isSequenceSelected(rootNode.indexOf(mousePositionRange.getSequencePart()))) {
      return null;
    }

    Iterator iterator = region.getIntervalIterator();
    while (iterator.hasNext()) {
      Interval interval = (Interval) iterator.next();
      if (mousePositionRange.containsFirstPosition(interval)) {
        return java.awt.Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
      }
      if (mousePositionRange.containsLastPosition(interval)) {
        return java.awt.Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
      }
    }
    return null;
  }

  protected boolean isSelectionInteriorDragPoint(MousePositionRange mouseSelectionRangeInPanel) {
    AlignmentSelection selection = ((AlignmentCanvasRendererContext) editor)
      .getEditorModel()
      .getAlignment()
      .getSelection();
    Region region = selection.getRegion();
    if (region == null) {
      return false;
    }

    if (!selection.isSequenceSelected(rootNode.indexOf(mouseSelectionRangeInPanel.getSequencePart()))) {
      return false;
    }

    // An interior drag also needs the root node to allow moving the selection, and the mouse range
    // must intersect the region.
    return rootNode.canMoveSelection()
     && region.isIntersecting(new Region(mouseSelectionRangeInPanel.getFirstPos(), mouseSelectionRangeInPanel.getLastPos()));
  }


  protected StartInfo getStartInfoFromExistingSelection(MousePositionRange mousePositionRange) {
    final Alignment alignment = ((AlignmentCanvasRendererContext) editor).getEditorModel().getAlignment();
    AlignmentSelection selection   = alignment.getSelection();
    Region             region      = selection.getRegion();
    if (region == null) return null;

    if (!selection.isSequenceSelected(rootNode.indexOf(mousePositionRange.getSequencePart()))) return null;
    // The loop stops at the lowest selected index. If it finds none, the value stays at the
    // sequence count.
    int firstSelectedSeq = alignment.getSequenceCount();
    for (int i = 0; i < alignment.getSequenceCount(); i++)
    {
      if (selection.isSequenceSelected(i))
      {
        firstSelectedSeq = i;
        break;
      }
    }

    for (Interval interval : region) {
      int startPos = interval.getFirstPos().getMin();
      int endPos = interval.getLastPos().getMax();
      SequencePart startSequencePart = SequencePart.valueOf(firstSelectedSeq, 0);
      // Grabbing an interval's start makes its far end the fixed anchor, so the drag reshapes the
      // start. makeLastInterval marks this interval as the one being edited. Example: interval
      // 10..20 grabbed at 10 anchors at 20 on the first selected sequence.
      if (mousePositionRange.containsFirstPosition(interval)) {
        selection.makeLastInterval(interval);
        AlignmentPosition startPosition = new AlignmentPosition(startSequencePart, endPos, interval.getStrand());
        return new StartInfo(rootNode.findY(startSequencePart, endPos),
          new ForwardBackwardPosition(startPosition, startPosition));
      } else if (mousePositionRange.containsLastPosition(interval)) {
        selection.makeLastInterval(interval);
        AlignmentPosition startPosition = new AlignmentPosition(startSequencePart, startPos, interval.getStrand());
        return new StartInfo(rootNode.findY(startSequencePart, startPos),
          new ForwardBackwardPosition(startPosition, startPosition));
      }
    }
    return null;
  }

  /**
   * Selects every sequence row between the start and end rows, inclusive. The strand is kept only
   * when both ends share it, and otherwise it is undefined.
   */
  protected void doEnd(AlignmentPosition startPosition, AlignmentPosition endPosition) {
    int startSeqIndex = ((IndexSequenceLocator) startPosition.locator()).getIndex();
    int endSeqIndex = ((IndexSequenceLocator) endPosition.locator()).getIndex();
    Region.Strand strand = Region.STRAND_UNDEFINED;
    if (startPosition.strand == endPosition.strand) {
      strand = startPosition.strand;
    }

    final Alignment alignment = ((AlignmentCanvasRendererContext) editor).getEditorModel().getAlignment();
    AlignmentSelection selection   = alignment.getSelection();
    boolean[] shouldSelect = new boolean[alignment.getSequenceCount()];

    int min = startSeqIndex;
    int max = endSeqIndex;
    if (startSeqIndex > endSeqIndex) {
      min = endSeqIndex;
      max = startSeqIndex;
    }
    // Clamps the row range to valid indices, so a drag past the first or last sequence selects up
    // to the edge.
    min = Math.max(min, 0);
    max = Math.min(max, shouldSelect.length - 1);

    for (int i = min; i <= max; i++) {
      shouldSelect[i] = true;
    }


    int activePosition = endPosition.position;
    int startPos = startPosition.position;
    int endPos = endPosition.position;
    RenderPosition.RenderPositionDirection renderPositionDirection = RenderPosition.DIRECTION_FORWARD;
    // Positions are stored in ascending order, and a drag from right to left is recorded as
    // backward. The active position stays where the drag ended. Example: start 30 and end 12 give
    // interval 12..30, direction backward, active position 12.
    if (startPos > endPos) {
      int temp = startPos;
      startPos = endPos;
      endPos = temp;

      renderPositionDirection = RenderPosition.DIRECTION_BACKWARD;
    }
    selection.setActivePosition(endSeqIndex, new RenderPosition(activePosition, renderPositionDirection));
    selection.setLastInterval(shouldSelect, new SimpleInterval(startPos, endPos, strand));
  }

}
