/*
 * Each time the action fires, this opens an error dialog owned by the given dialog. The dialog
 * carries three fixed strings, the last of them a long text.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class AdvancedErrorListener implements ActionListener {

  final JDialog dialog;

  AdvancedErrorListener(final JDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(final ActionEvent e) {
    final String message = "fhi fhuih wuifhiwehf iohfiehf wfhei fhweifhwiefhwihwe  ieeifh efh fhwofhefuihwof";
    ClcMessages.showError(dialog, "Error", "Test fejl", message);
  }
}
