/*
 * Reloads the node with its pendingNode as read when this runs, not when this runnable was
 * created.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

class EventThreadReloadRunnable implements Runnable {
	final DeferredReloadRunnable deferredReload;
	
	EventThreadReloadRunnable(DeferredReloadRunnable deferredReload) {
		this.deferredReload = deferredReload;
	}

	public void run()
	{
		deferredReload.node.reloadNode( deferredReload.node.pendingNode );	
	}
}
