/*
 * Posts the node's reload to the Swing event queue, so it runs on the event dispatch thread
 * whichever thread calls run.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import javax.swing.SwingUtilities;

class DeferredReloadRunnable implements Runnable {
	final PersistenceNode node;
	
	DeferredReloadRunnable(PersistenceNode node) {
		this.node = node;
	}
		
	public void run() {
		SwingUtilities.invokeLater( new EventThreadReloadRunnable(this) );
	}
}
