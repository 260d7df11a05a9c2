/*
 * Each time the action fires, this shows a confirmation dialog owned by the given dialog. It then
 * prints the integer answer to standard output.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class ConfirmListener implements ActionListener {

  final JDialog dialog;

  ConfirmListener(final JDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(final ActionEvent e) {
    final int result = ClcMessages.showConfirm(dialog, "Test fejl", "Error", 0);
    System.out.println("Result: " + result);
  }
}
