/*
 * Counts objects that become clean while a save is pending and reports completion once all of them
 * have. The count lives in owner.dirtyDone, so it starts from whatever value the owner set.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;

import java.util.Set;

class DirtyWaitListener extends ClcObjectListenerAdapter
{
	final Set allDirtyObjects;
	final CanSaveObject.SaveHandler saveHandler;
	final WorkspaceManagerImpl owner;

	DirtyWaitListener( WorkspaceManagerImpl owner, Set allDirtyObjects, CanSaveObject.SaveHandler saveHandler )
	{
		this.owner = owner;
		this.allDirtyObjects = allDirtyObjects;
		this.saveHandler = saveHandler;
	}

	public void dirtyChanged( ClcObject object, boolean dirtyState )
	{
		super.dirtyChanged( object, dirtyState );
		// Detaching on the first clean transition means that later flips of the same object are
		// not counted again.
		if( !dirtyState )
		{
			object.removeClcObjectListener( this );
			owner.dirtyDone++;
			// With 3 dirty objects, the third clean event brings dirtyDone to 3 and triggers
			// savingIsDone once.
			if( owner.dirtyDone == allDirtyObjects.size() )
			{
				if( saveHandler != null )
				{
					saveHandler.savingIsDone();
				}
			}
		}
	}
}
