/*
 * Dialog that lets the keyboard dismiss it with two distinct outcomes, both recorded on the owning
 * WorkspaceManagerImpl. mapEscape binds Escape to CancelKeyAction, which clears owner.proceed, and
 * N to the action from getCancelAction, a NoKeyAction that clears owner.proceedOnNo.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

class CancelableDialog extends ClcDialog
{
	private static final long serialVersionUID = -2643435244572409803L;
	private Action cancelAction = null;
	final WorkspaceManagerImpl owner;

	CancelableDialog( WorkspaceManagerImpl owner, Frame parentFrame, String dialogTitle, String titleNote, String statusNote )
	{
		super( parentFrame, dialogTitle, titleNote, statusNote );
		this.owner = owner;
	}

	@Override
	protected void confirmPressed()
	{
		super.confirmPressed();
	}

	/**
	 * Creates the NoKeyAction on first call and returns that same instance afterwards.
	 */
	protected Action getCancelAction()
	{
		if( cancelAction == null )
		{
			cancelAction = new NoKeyAction( this );
		}
		return cancelAction;
	}

	@Override
	protected void cancelPressed()
	{
		super.cancelPressed();
	}

	protected void mapEscape()
	{
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work while focus is on any component
		// inside the dialog, not only on the root pane.
		InputMap inputMap = getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );
		inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_N, 0 ), "no" );
		ActionMap actionMap = getRootPane().getActionMap();
		actionMap.put( "cancel", new CancelKeyAction( this ) );
		actionMap.put( "no", getCancelAction() );
	}
}
