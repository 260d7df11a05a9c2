package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.structure.base.datatypes.Focusable;

import java.awt.event.MouseEvent;

/**
 * Listens to a StructureViewer. The mouse methods are called before the viewer handles the event
 * itself; returning true consumes the event.
 */
public interface StructureViewerListener {

  /**
   * @param newFocusable the object now under the mouse, or null
   */
  void mouseOverChanged(Focusable newFocusable);

  /**
   * @return true if the event is consumed
   */
  boolean mousePressed(MouseEvent e);

  /**
   * @return true if the event is consumed
   */
  boolean mouseReleased(MouseEvent e);

  /**
   * @return true if the event is consumed
   */
  boolean mouseClicked(MouseEvent e);

  /**
   * @return true if the event is consumed
   */
  boolean mouseDragged(MouseEvent e);
}
