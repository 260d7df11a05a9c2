/*
 * EDT step posted by the worker; in mode 0 it rechecks validity and passes the apply step to the
 * EDT memory handler.
 */
package com.zalvevio.api.clc.gui.framework.update;

import java.util.concurrent.atomic.AtomicReference;

// Enter EDT
class UpdateManagerImpl$1$2 implements Runnable {

	/* synthetic */ final Update update;

	/* synthetic */ final AtomicReference realResult;

	/* synthetic */ final UpdateManagerImpl$1 outer;

	/* synthetic */ UpdateManagerImpl$1$2(UpdateManagerImpl$1 outer, Update update, AtomicReference realResult) {
		this.outer = outer;
		this.update = update;
		this.realResult = realResult;
	}

	public void run() {
		boolean isValid = this.update.isValid();
		// The handler's boolean answer is merged into the worker's out-of-memory flag by
		// compareAndSet(false, ...), so the flag only moves from false to true.
		if (AbstractUpdate.updateMode == 0) {
			if (!isValid) {
                                return;
			}
                        // The update is still valid, so perform it
                        this.outer.outOfMemory.compareAndSet(false, this.outer.this$0.edtMemoryHandler.handle(new UpdateManagerImpl$1$2$1(this)));
		}
        }
}
