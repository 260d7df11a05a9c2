/*
 * Moves the selected block sideways during a drag, one position at a time. Each step uses three
 * snap points, left, centre and right, one position width apart. Crossing to the left or right
 * point moves the selection and re-centres the snap points there. Every move between positionStart
 * and positionEnd falls inside one undo block, and relativePosition counts the net steps. That
 * count is shown as a message after each step and passed to the history at the end. Dragging is
 * active only in drag mode, while the root's selection listener is the mouse mode source.
 */
package com.zalvevio.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.CanvasRendererContext;
import com.zalvevio.api.clc.graphics.util.AbstractPositionMouseDragger;
import com.zalvevio.api.clc.graphics.util.ScalableHorizontalPosition;
import com.zalvevio.api.clc.graphics.util.ScalablePosition;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;

public class AlignmentInteractiveSelectionPositionMouseDragger extends AbstractPositionMouseDragger {
  private final AlignmentEditor editor;
  private final ProgeneAlignmentRootNode rootNode;
  private PositionProvider positionProvider;
  /**
   * Net number of steps taken in this drag: right is positive, left is negative.
   */
  private int relativePosition = 0;

  public AlignmentInteractiveSelectionPositionMouseDragger(ProgeneAlignmentRootNode rootNode, AlignmentEditor editor, boolean registerMouseListener) {
    super(editor, rootNode, registerMouseListener);
    this.editor = editor;
    this.rootNode = rootNode;
  }

  protected boolean isActive(MouseEvent mouseEvent) {
    return editor.isMouseModeSource(rootNode.getSelectionMouseListener()) && editor.getMouseMode() == MouseMode.DRAG_MODE;
  }

  public void objectHighLighted(CanvasRendererContext canvasRendererContext, Object source, Object highlightedObject) {
  }

  protected boolean positionStart(double xInCanvas, double yInCanvas) {
    ((AlignmentCanvasRendererContext)editor).getEditorModel().getAlignment().startUndoBlock("edit alignment");
    positionProvider = rootNode.getLinePositionProvider(0, rootNode.getCurrentWrapLength());
    editor.getCanvas().simpleDrawStart();
    setPositions(0);
    relativePosition = 0;
    return true;
  }

  protected void positionChanged(MouseEvent mouseEvent, int oldPosition, int newPosition) {
    // Index 2 is the right snap point, 0 the left, and 1 the centre.
    if (newPosition == 2) {
      relativePosition ++;
      rootNode.localMoveSelectionRight();
    } else if (newPosition == 0) {
      relativePosition --;
      rootNode.localMoveSelectionLeft();
    }
    editor.getManager().getMainFrame().postInformation(rootNode.getMessage(relativePosition));
    // Re-centres on the point just reached, so the next step is measured from there.
    double currentX = positions[newPosition].getFixedX();
    setPositions(currentX);
    mouseDragged(mouseEvent);
  }

  protected void positionEnd() {
    rootNode.addHistory(relativePosition);
    ((AlignmentCanvasRendererContext)editor).getEditorModel().getAlignment().endUndoBlock();
    editor.getCanvas().simpleDrawEnd();
  }

  /**
   * When the selection cannot move in a direction, that side's snap point is the same object as
   * the centre. This leaves no separate point one step away on that side.
   */
  private void setPositions(double startX) {
    positions = new ScalablePosition[3];
    positions[1] = new ScalableHorizontalPosition(startX, 0, 0, 0);
    double dist = positionProvider.getPositionWidth(1);
    if (rootNode.canMoveSelectionLeft()) {
      positions[0] = new ScalableHorizontalPosition(startX - dist, 0, 0, 0);
    } else {
      positions[0] = positions[1];
    }
    if (rootNode.canMoveSelectionRight()) {
      positions[2] = new ScalableHorizontalPosition(startX + dist, 0, 0, 0);
    } else {
      positions[2] = positions[1];
    }
    setPosition(1);
  }
}
