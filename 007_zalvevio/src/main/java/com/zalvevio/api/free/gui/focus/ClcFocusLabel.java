package com.zalvevio.api.free.gui.focus;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Just like {@link JLabel} except it requests focus when the mouse is released on it.
 */
public class ClcFocusLabel extends JLabel {

  private static final long serialVersionUID = 3225908415698019719L;

  /**
   * create an empty label.
   */
  public ClcFocusLabel() {
    // Every constructor has to attach the shared listener. A new constructor that skips it loses
    // the focus-on-release behaviour.
    FocusHelper.attachMouseListener(this);
  }

  /**
   * create a label with some non-empty text.
   * @param text					the label text (can contain HTML)
   */
  public ClcFocusLabel(String text) {
    super(text);
    FocusHelper.attachMouseListener(this);
  }

  /**
   * create a label that contains an icon.
   * @param image					the image to contain.
   */
  public ClcFocusLabel(Icon image) {
    super(image);
    FocusHelper.attachMouseListener(this);
  }
}
