/*
 * Handles an element that can no longer be updated: it logs a warning and has the parent update
 * itself; a node without a parent is ignored.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

class DeletedElementHandler implements Runnable
{
	final PersistenceNode node;
	
	DeletedElementHandler( final PersistenceNode node ) {
		this.node = node;
	}

	public void run()
	{
		final PersistenceNode parent = node.getParent();

		if ( parent != null )
		{
			PersistenceNode.LOGGER.warn( "Could not update the element " + node.getStructure().getName() 
					+ ".\n\nThe element appears to have been deleted or " +
									"moved." );
			parent.updateNode( true, true );
		} 
	}
}
