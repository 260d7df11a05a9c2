/*
 * Save callback for workspace objects. It releases each object's reader lock as its save ends,
 * successfully or not, and closes the busy window once the number of finished saves equals
 * objectCount.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.gui.dialog.BusyWindow;

class WorkspaceSaveHandler extends CanSaveObject.SaveHandler
{
	final PermissionToolsBasic.ReaderLock readerLock;
	final int objectCount;
	private int savedCount = 0;
	final BusyWindow busyWindow;
	final WorkspaceManagerImpl owner;

	WorkspaceSaveHandler( WorkspaceManagerImpl owner,  PermissionToolsBasic.ReaderLock readerLock, int objectCount, BusyWindow busyWindow )
	{
		this.owner = owner;
		this.readerLock = readerLock;
		this.objectCount = objectCount;
		this.busyWindow = busyWindow;
	}

	public void objectSaved( ClcObject object )
	{
		super.objectSaved( object );
		readerLock.release( object );
		onSaveFinished();
	}

	@Override
	public void savingFailed( ClcObject object )
	{
		super.savingFailed( object );
		readerLock.release( object );
		onSaveFinished();
	}

	/**
	 * Finished saves are counted with equality, so the window is disposed exactly once. For
	 * example, with an objectCount of 3 it is disposed on the third finished save, and with an
	 * objectCount of 0 it is never disposed here.
	 */
	private void onSaveFinished()
	{
		savedCount += 1;
		if( savedCount == objectCount )
		{
			busyWindow.dispose();
		}
	}
}
