/*
 * Treats closing the window as a dismissal: it clears the owner's proceed flag and then disposes
 * the dialog it was created for.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DismissWindowListener extends WindowAdapter
{
	final ClcDialog dialog;
	final WorkspaceManagerImpl owner;

	DismissWindowListener( WorkspaceManagerImpl owner, ClcDialog dialog )
	{
		this.owner = owner;
		this.dialog = dialog;
	}

	public void windowClosing( WindowEvent e )
	{
		owner.proceed = false;
		dialog.dispose();
	}
}
