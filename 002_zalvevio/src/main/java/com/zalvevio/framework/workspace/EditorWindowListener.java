/*
 * Connects the window events of an editor frame to the WorkspaceManagerImpl: closing the window
 * closes that editor frame, and activating the window makes its editor area the current one.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.framework.general.HintPopupManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

class EditorWindowListener extends WindowAdapter
{
	final EditorArea editorArea;
	final HintPopupManager.StatusPanelHandler statusPanelHandler;
	final JFrame frame;
	final WorkspaceManagerImpl owner;

	EditorWindowListener( WorkspaceManagerImpl owner, EditorArea editorArea, HintPopupManager.StatusPanelHandler statusPanelHandler, JFrame frame )
	{
		this.owner = owner;
		this.editorArea = editorArea;
		this.statusPanelHandler = statusPanelHandler;
		this.frame = frame;
	}

	public void windowClosing( WindowEvent e )
	{
		owner.closeEditorFrame( editorArea, statusPanelHandler );
	}

	/**
	 * Assumes the owner always has a current editor area; the area is switched only when its frame
	 * is not already the current one.
	 */
	public void windowActivated( WindowEvent e )
	{
		if( owner.getCurrentEditorArea().getFrame() != frame )
		{
			owner.setCurrentEditorArea( editorArea );
		}
	}
}
