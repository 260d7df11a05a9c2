/*
 * First stage of listing a node together with its recycle bins. The ordinary listing it receives
 * is not added at once. For a structure with user recycle bins, it starts a recycle bin listing
 * and passes the ordinary iterator on, so both listings reach the tree together in
 * RecycleBinIteratorHandler. If the ordinary listing fails, the node is reset to an empty, failed
 * listing and an error dialog is shown.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.HasUserRecycleBins;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.framework.persistence.IteratorResultHandlerEventThread;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

class RecycleBinListHandler extends IteratorResultHandlerEventThread
{
	/**
	 * Options kept for the second stage, which reads them through its listHandler field.
	 */
	final TypeRestrictor typeRestrictor;
	final boolean setUserState;
	final Serializable userState;
	final Map tmpCopyNodeMap;
	final PersistenceNode node;
		
	RecycleBinListHandler( final PersistenceNode node, final TypeRestrictor typeRestrictor, 
			final boolean setUserState, final Serializable userState, final Map tmpCopyNodeMap )
	{
		super();
		this.node = node;
		this.typeRestrictor = typeRestrictor;
		this.setUserState = setUserState;
		this.userState = userState;
		this.tmpCopyNodeMap = tmpCopyNodeMap;
	}

	protected void handleResult( final Iterator<PersistenceStructure> iterator )
	{
		// For any other structure the result is ignored here: no children are added, and this
		// handler does not end loading.
		if ( node.structure instanceof HasUserRecycleBins )
		{
			( ( HasUserRecycleBins )node.structure ).listRecycleBins( new RecycleBinIteratorHandler( this, iterator ) );
		}
	}

	protected void handleException( final PersistenceException ex )
	{
		( ( GuiExceptionHandler )node.manager.getExceptionHandlerRegister().getHandler( ex.getClass() ) ).showOperationFailedDialog( node.navigatorActions.getComponent(), ex, 
			"List failed", "Could not list content of " + node.structure.getName() + "." );
		node.listFailed = true;
		node.childNodes.clear();
		node.expandedNodes.clear();
		
		// close control dialog if there is one 
		node.navigatorActions.getDialog().setVisible( false );
		node.finishLoading();
		node.setLoading( false );
	}
}
