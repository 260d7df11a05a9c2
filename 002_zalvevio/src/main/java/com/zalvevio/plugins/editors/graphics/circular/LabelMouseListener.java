/*
 * Callback for label mouse events, each receiving the label and the Swing event, plus the layout
 * the labels belong to.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import java.awt.event.MouseEvent;

public interface LabelMouseListener {

  void setLayout(LabelLayout layout);
  
  void onLabelClick(LabelInfo label, MouseEvent e);
  void onLabelPress(LabelInfo label, MouseEvent e);
  void onLabelDrag(LabelInfo label, MouseEvent e);
  void onLabelRelease(LabelInfo label, MouseEvent e);
  
}
