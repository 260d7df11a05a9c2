/*
 * EDT step that applies the computed result to its update, checking validity once more so that an
 * update invalidated after scheduling is not applied.
 */
package com.zalvevio.api.clc.gui.framework.update;

// Operations on the EDT
class UpdateManagerImpl$1$2$1 implements Runnable {

	final /* synthetic */ UpdateManagerImpl$1$2 this$2;

	/* synthetic */ UpdateManagerImpl$1$2$1(UpdateManagerImpl$1$2 outer) {
		this$2 = outer;
	}

	public void run() {
                Update update = this.this$2.update;
		if (AbstractUpdate.updateMode == 0) {
			if (!update.isValid()) {
				return;
			}
                        // Valid for updating
                        update = this.this$2.update;
		}
		update.performRealUpdate(this.this$2.realResult.get());
	}
}
