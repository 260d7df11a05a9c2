/*
 * Each action builds a new IllegalStateException and shows it in an error dialog owned by the
 * given dialog. Two fixed strings and the BugSubmission address constant are passed along with it.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class ExceptionErrorListener implements ActionListener {

  final JDialog dialog;

  ExceptionErrorListener(final JDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(final ActionEvent e) {
    final Exception exception = new IllegalStateException("En fejlbesked");
    ClcMessages.showError(dialog, "Error", "Test fejl", exception, BugSubmission.CLC_URL);
  }
}
