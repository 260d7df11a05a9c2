package com.zalvevio.api.free.gui.dialog;

import javax.swing.SwingUtilities;

abstract class AbstractGuiExceptionHandler implements GuiExceptionHandler {
	/**
	 * Shows an error dialog for the exception on the event dispatch thread.
	 */
	@Override
	public void handleException(final Exception exception) {
		SwingUtilities.invokeLater(() -> {
			showOperationFailedDialog(null, exception, "Error", "Error");
		});
	}
}
