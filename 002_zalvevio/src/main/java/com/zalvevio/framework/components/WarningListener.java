/*
 * Each time the action fires, this shows a warning dialog owned by the given dialog, with two
 * fixed strings.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class WarningListener implements ActionListener {

  final JDialog dialog;

  WarningListener(final JDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(final ActionEvent e) {
    ClcMessages.showWarning(dialog, "Test fejl", "Warning");
  }
}
