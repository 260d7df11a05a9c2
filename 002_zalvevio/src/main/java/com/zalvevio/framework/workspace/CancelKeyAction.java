/*
 * Runs on a key binding of a CancelableDialog: it clears the owner's proceed flag and then closes
 * that dialog.
 */
package com.zalvevio.framework.workspace;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelKeyAction extends AbstractAction
{
	private static final long serialVersionUID = -3551166822456758177L;
	final CancelableDialog dialog;

	CancelKeyAction( CancelableDialog dialog )
	{
		this.dialog = dialog;
	}

	public void actionPerformed( ActionEvent e )
	{
		dialog.owner.proceed = false;
		dialog.dispose();
	}
}
