/*
 * Treats closing the dialog window as a cancel: it records CANCEL as the shared prompt result and
 * then disposes the dialog.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class CloseCancelListener extends WindowAdapter
{
	final ClcDialog dialog;

	CloseCancelListener( ClcDialog dialog )
	{
		this.dialog = dialog;
	}

	public void windowClosing( WindowEvent e )
	{
		WorkspaceManagerImpl.YesNoCancelPrompt.result = WorkspaceManagerImpl.YesNoCancelPrompt.Result.CANCEL;
		dialog.dispose();
	}
}
