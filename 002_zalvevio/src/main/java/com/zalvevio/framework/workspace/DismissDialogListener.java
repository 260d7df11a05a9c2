/*
 * Treats a button press as a dismissal: it clears the owner's proceed flag and then closes the
 * dialog it was created for.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DismissDialogListener implements ActionListener
{
	final ClcDialog dialog;
	final WorkspaceManagerImpl owner;

	DismissDialogListener( WorkspaceManagerImpl owner, ClcDialog dialog )
	{
		this.owner = owner;
		this.dialog = dialog;
	}

	public void actionPerformed( ActionEvent e )
	{
		owner.proceed = false;
		dialog.dispose();
	}
}
