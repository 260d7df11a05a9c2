/*
 * Each time the action fires, this shows an error dialog owned by the given dialog, with two fixed
 * strings only.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class SimpleErrorListener implements ActionListener {

  final JDialog dialog;

  SimpleErrorListener(final JDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(final ActionEvent e) {
    ClcMessages.showError(dialog, "Error", "Test fejl");
  }
}
