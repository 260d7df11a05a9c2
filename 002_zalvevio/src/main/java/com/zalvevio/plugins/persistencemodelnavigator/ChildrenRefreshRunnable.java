/*
 * Reloads each direct child of one node when run; a node whose children list is null is left
 * untouched.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import java.util.Iterator;

class ChildrenRefreshRunnable implements Runnable {
	final PersistenceNode node;
	
	ChildrenRefreshRunnable(final PersistenceNode node) {
		this.node = node;
	}
	
	public void run() {
		if ( node.children != null )
		{
			for( Iterator<PersistenceNode> it = node.children.iterator(); it.hasNext(); ) 
			{
				final PersistenceNode child = it.next();
				child.reload();
			}
		}	
	}
}
