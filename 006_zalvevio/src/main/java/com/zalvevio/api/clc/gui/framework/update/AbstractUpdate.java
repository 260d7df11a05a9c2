package com.zalvevio.api.clc.gui.framework.update;

import java.awt.EventQueue;

public abstract class AbstractUpdate<T> implements Update<T> {

	private boolean valid = true;
	
	public final synchronized boolean isValid() {
		return valid;
	}

	public final void invalidate() {
		boolean doCleanup = false;
		synchronized (this) {
			// Only the first call sees valid as true, so cleanup is scheduled once and later runs
			// on the event thread.
			doCleanup = valid;
			valid = false;
		}
		if (doCleanup) 
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					cleanup();
				}
			});
	}

	/**
	 * Called during the invalidation of the update. Used for cleaning up resources allocated by the update, such as allocated memory.
	 * This is called <em>after</em> the invalidation of the update itself.
	 */
	protected abstract void cleanup();

}
