/*
 * Worker-thread step that computes an update's result into the reference that the EDT step later
 * reads.
 */
package com.zalvevio.api.clc.gui.framework.update;

import java.util.concurrent.atomic.AtomicReference;

// Operations on a worker thread!
class UpdateManagerImpl$1$1 implements Runnable {

	/* synthetic */ final Update update;

	/* synthetic */ final AtomicReference realResult;

	/* synthetic */ final UpdateManagerImpl$1 outer;

	/* synthetic */ UpdateManagerImpl$1$1(UpdateManagerImpl$1 outer, Update update, AtomicReference realResult) {
		this.outer = outer;
		this.update = update;
		this.realResult = realResult;
	}

	public void run() {
		// In mode 0, an update that is already invalidated is skipped, and the reference is left
		// untouched.
		if (AbstractUpdate.updateMode == 0) {
			if (!this.update.isValid()) {
				return;
			}
		}
		// If still active...
		this.realResult.set(this.update.getResultForRealUpdate());
	}
}
