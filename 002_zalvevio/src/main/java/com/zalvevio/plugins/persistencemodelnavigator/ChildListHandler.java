/*
 * Receives the asynchronous child listing requested for one PersistenceNode and applies it to that
 * node. On success the iterator and the options captured at construction go to addChildren, unless
 * the node was cancelled in the meantime. On failure the node is reset to an empty, failed
 * listing, an error dialog is shown, any control dialog is hidden, and tree listeners are told
 * that the node's subtree changed.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.framework.persistence.IteratorResultHandlerEventThread;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.event.TreeModelEvent;

class ChildListHandler extends IteratorResultHandlerEventThread 
{
	/**
	 * Options passed unchanged to addChildren once the listing arrives.
	 */
	final TypeRestrictor typeRestrictor;
	final boolean setUserState;
	final Serializable userState;
	final Map tmpCopyNodeMap;
	final PersistenceNode node;
	
	ChildListHandler( final PersistenceNode node, final TypeRestrictor typeRestrictor, 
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
		// A cancelled node drops the result, and its loading flag is left unchanged here.
		if ( !node.isCancelled() )
		{
			node.addChildren( iterator, typeRestrictor, setUserState, userState, tmpCopyNodeMap );
			node.setLoading( false );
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
		
		// A structureChanged event on the path from the root to this node makes listeners re-read
		// its now empty child list.
		node.getTreeModel().fireEvent( new TreeModelEvent( this, node.treeModel.getPathTo( node ) ), TreeModelEventDispatcher.structureChanged );
	}
}
