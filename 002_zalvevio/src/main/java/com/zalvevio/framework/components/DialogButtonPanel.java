/*
 * Button panel for a MessageDialog that runs the base confirm or cancel handling first and then
 * disposes the dialog, which also ends its modal wait.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.free.gui.dialog.ConfirmButtonPanel;

class DialogButtonPanel extends ConfirmButtonPanel {

	private static final long serialVersionUID = 1519387821924395295L;
	final MessageDialog dialog;

	DialogButtonPanel(MessageDialog dialog, String ok, String cancel, String help) {
		super(ok, cancel, help);
		this.dialog = dialog;
	}

	@Override
	protected void confirmPressed() {
		super.confirmPressed();
		dialog.dispose();
	}

	@Override
	protected void cancelPressed() {
		super.cancelPressed();
		dialog.dispose();
	}

}
