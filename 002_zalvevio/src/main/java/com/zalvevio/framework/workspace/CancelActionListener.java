/*
 * Handles a button press by recording CANCEL as the shared yes/no/cancel prompt result and then
 * closing the given dialog.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelActionListener implements ActionListener
{
	final ClcDialog dialog;

	CancelActionListener( ClcDialog dialog )
	{
		this.dialog = dialog;
	}

	public void actionPerformed( ActionEvent e )
	{
		// The result is set before dispose so that code reading the prompt result after the dialog
		// closes sees CANCEL.
		WorkspaceManagerImpl.YesNoCancelPrompt.result = WorkspaceManagerImpl.YesNoCancelPrompt.Result.CANCEL;
		dialog.dispose();
	}
}
