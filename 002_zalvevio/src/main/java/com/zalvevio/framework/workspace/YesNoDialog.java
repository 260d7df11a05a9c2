/*
 * Yes/no/cancel dialog that stores the user's answer in the static
 * WorkspaceManagerImpl.YesNoCancelPrompt.result, where callers read it once the dialog is gone.
 * Confirm records YES, the N key records NO, and Escape records CANCEL. Because the result is
 * static, only one prompt answer is held at any time.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

final class YesNoDialog extends ClcDialog
{
	private static final long serialVersionUID = -2643435244572409803L;
	private Action cancelAction = null;

	YesNoDialog( Window window, String dialogTitle, String titleNote, String statusNote )
	{
		super( window, dialogTitle, titleNote, statusNote );
	}

	@Override
	protected void confirmPressed()
	{
		// YES is recorded after the base confirm handling runs.
		super.confirmPressed();
		WorkspaceManagerImpl.YesNoCancelPrompt.result = WorkspaceManagerImpl.YesNoCancelPrompt.Result.YES;
	}

	/**
	 * Creates the NO action lazily, once; the same instance is returned afterwards and is bound to
	 * N in mapEscape.
	 */
	protected Action getCancelAction()
	{
		if( cancelAction == null ) {
			cancelAction = new AbstractAction() {
				private static final long serialVersionUID = -5474164063088698143L;

				public void actionPerformed(ActionEvent e) {
					WorkspaceManagerImpl.YesNoCancelPrompt.result = WorkspaceManagerImpl.YesNoCancelPrompt.Result.NO;
					dispose();
				}
			};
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
		// Bound while focus is anywhere inside the dialog; each action sets the result before it
		// disposes the dialog.
		InputMap inputMap = getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );
		inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_N, 0 ), "no" );
		ActionMap actionMap = getRootPane().getActionMap();
		actionMap.put( "cancel", new AbstractAction()
		{
			private static final long serialVersionUID = -3551166822456758177L;

			public void actionPerformed( ActionEvent e )
			{
				WorkspaceManagerImpl.YesNoCancelPrompt.result = WorkspaceManagerImpl.YesNoCancelPrompt.Result.CANCEL;
				dispose();
			}
		} );
		actionMap.put( "no", getCancelAction() );
	}
}
