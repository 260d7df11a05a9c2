/*
 * Each time the action fires, this shows a warning dialog with a question, owned by the given
 * dialog. It then prints the boolean answer to standard output.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class WarningWithQuestionListener implements ActionListener {

  final JDialog dialog;

  WarningWithQuestionListener(final JDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(final ActionEvent e) {
    final boolean result = ClcMessages.showWarningWithQuestion(dialog, "Test fejl", "Warning");
    System.out.println("Result: " + result);
  }
}
