/*
 * A checked exception carrying only a message, declared by SidePanel.addSidePanelView.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

public class SidePanelException extends Exception {
  private static final long serialVersionUID = 95148153025342642L;

    public SidePanelException(String message) {
    super(message);
  }
}
