/*
 * Second stage of a listing that includes recycle bins. It holds a node's ordinary listing and,
 * when the recycle bin listing arrives, merges the two through MergedStructureIterator. The merged
 * result goes to addChildren with the options kept by the first-stage handler. On failure the node
 * is reset to an empty, failed listing, an error dialog is shown and loading ends.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.framework.persistence.IteratorResultHandlerEventThread;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;

import java.util.Iterator;

class RecycleBinIteratorHandler extends IteratorResultHandlerEventThread
{
	/**
	 * Consumed by MergedStructureIterator, which reads it directly through this field.
	 */
	final Iterator ordinaryListRes;
	final RecycleBinListHandler listHandler;
	
	RecycleBinIteratorHandler( final RecycleBinListHandler listHandler, final Iterator ordinaryListRes )
	{
		super();
		this.listHandler = listHandler;
		this.ordinaryListRes = ordinaryListRes;
	}

	protected void handleResult( final Iterator<PersistenceStructure> iterator )
	{
		final MergedStructureIterator mIt = new MergedStructureIterator( this, iterator );
		// The options are read from listHandler, so both stages apply the same type restrictor,
		// user state and copy map.
		listHandler.node.addChildren( mIt, listHandler.typeRestrictor, listHandler.setUserState, listHandler.userState, listHandler.tmpCopyNodeMap );
		listHandler.node.setLoading( false );
	}

	protected void handleException( final PersistenceException ex )
	{
		( ( GuiExceptionHandler )listHandler.node.manager.getExceptionHandlerRegister().getHandler( ex.getClass() ) ).showOperationFailedDialog( listHandler.node.navigatorActions.getComponent(), ex, 
			"List failed", "Could not list content of " + listHandler.node.structure.getName() + "." );
		listHandler.node.listFailed = true;
		listHandler.node.childNodes.clear();
		listHandler.node.expandedNodes.clear();
		
		// close control dialog if there is one 
		listHandler.node.navigatorActions.getDialog().setVisible( false );
		listHandler.node.finishLoading();
		listHandler.node.setLoading( false );
	}
}
