/*
 * Save callback that releases each object's reader lock when its save finishes, and closes the
 * busy window once the number of finished saves reaches objectCount.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.gui.dialog.BusyWindow;

final class SaveCountingHandler extends CanSaveObject.SaveHandler
{
	final PermissionToolsBasic.ReaderLock readerLock;
	final int objectCount;
	private int savedCount = 0;
	final BusyWindow busyWindow;

	SaveCountingHandler( PermissionToolsBasic.ReaderLock readerLock, int objectCount, BusyWindow busyWindow )
	{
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

	public void savingFailed( ClcObject object )
	{
		super.savingFailed( object );
		readerLock.release( object );
		onSaveFinished();
	}

	/**
	 * Saves that succeed and saves that fail count alike: with an objectCount of 2, one success
	 * and one failure close the window. An objectCount of 0 never closes it here.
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
