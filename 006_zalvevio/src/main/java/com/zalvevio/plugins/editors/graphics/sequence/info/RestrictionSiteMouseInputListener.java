package com.zalvevio.plugins.editors.graphics.sequence.info;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputListener;

/** An interface mapping a bit to mouse input. */
public interface RestrictionSiteMouseInputListener extends MouseInputListener {

  /** Sets the drawing info used, so that this listener knows where the different objects are
   * @param drawingInfo the drawing info used */
  void setDrawingInfo(DrawingInfo drawingInfo);

  /** Occurs when a hit has been clicked
   * @param info the hit info
   * @param e the mouse event */
  void hitClicked(RestrictionSiteNodeTools.HitInfo info, MouseEvent e);

  /** Occurs when a hit should show a popup. The listener may decide on whether a popup is really shown.
   * @param info the hit info
   * @param e the mouse event */
  void hitPopup(RestrictionSiteNodeTools.HitInfo info, MouseEvent e);

}
