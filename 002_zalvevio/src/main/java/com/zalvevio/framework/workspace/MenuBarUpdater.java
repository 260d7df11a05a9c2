/*
 * Runnable that moves the menu bar from the old frame to the new one, and gives the old frame a
 * copy of the menu bar.
 */
package com.zalvevio.framework.workspace;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

class MenuBarUpdater implements Runnable
{
	final JFrame nonNullOldFrame;
	final JMenuBar menuBar;
	final JFrame newFrame;
	final WorkspaceManagerImpl owner;

	MenuBarUpdater( WorkspaceManagerImpl owner, JFrame nonNullOldFrame, JMenuBar menuBar, JFrame newFrame )
	{
		this.owner = owner;
		this.nonNullOldFrame = nonNullOldFrame;
		this.menuBar = menuBar;
		this.newFrame = newFrame;
	}

	public void run()
	{
		// In Swing a component can have only one parent, so the old frame gets a copy first;
		// otherwise it would be left without a menu once the original bar is added to newFrame.
		nonNullOldFrame.setJMenuBar( this.owner.createMenuBarCopy( menuBar ) );
		nonNullOldFrame.validate();
		newFrame.setJMenuBar( menuBar );
		newFrame.validate();
	}
}
