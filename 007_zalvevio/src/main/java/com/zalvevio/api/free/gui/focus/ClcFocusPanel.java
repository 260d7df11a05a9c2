package com.zalvevio.api.free.gui.focus;

import javax.swing.JPanel;

/**
 * Panel that requests focus when the mouse is released on it.
 */
public class ClcFocusPanel extends JPanel {
  private static final long serialVersionUID = -5542258658562192536L;

  public ClcFocusPanel() {
    // Clicking empty space on the panel moves focus to the panel itself.
    FocusHelper.attachMouseListener(this);
  }

}
