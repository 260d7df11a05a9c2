/*
 * Runs on the N key of a CancelableDialog: it clears the owner's proceedOnNo flag and then closes
 * the dialog.
 */
package com.zalvevio.framework.workspace;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoKeyAction extends AbstractAction
{
	private static final long serialVersionUID = -5474164063088698143L;
	final CancelableDialog dialog;

	NoKeyAction( CancelableDialog dialog )
	{
		this.dialog = dialog;
	}

	public void actionPerformed( ActionEvent e )
	{
		dialog.owner.proceedOnNo = false;
		dialog.dispose();
	}
}
