/*
 * Worker thread that takes updates from its owner one at a time, computes each through the worker
 * memory handler, then posts it to the EDT to be applied. Validity is checked before and after the
 * calculation, since an update can be invalidated meanwhile. An out-of-memory flag that either
 * handler can set stops further updates from being taken.
 */
package com.zalvevio.api.clc.gui.framework.update;

import java.awt.EventQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The work a worker does.
 */
class UpdateManagerImpl$1 extends Thread {
	/**
	 * Set once a memory handler reports running out of memory;
	 * the loop over all updates then stops.
	 */
	AtomicBoolean outOfMemory = new AtomicBoolean(false);

	/**
	 * Printed, with the stack trace, whenever an exception escapes the update loop.
	 */
	private static final String errorMessage;

	// XOR-decodes the message text
	static {
		char[] encoded = "".toCharArray();
		int length = encoded.length;
		int position = 0;
		int limit = length;
		char[] buffer = encoded;
		int phase;
		if (length <= 1) {
			phase = 0;
		} else {
			phase = 1;
		}
		while (true) {
			if (phase == 0) {
				char[] target = buffer;
				int slot = position;
				while (true) {
					char ch = target[slot];
					int key;
					switch (position % 5) {
						case 0:
							key = 75;
							break;
						case 1:
							key = 47;
							break;
						case 2:
							key = 15;
							break;
						case 3:
							key = 20;
							break;
						default:
							key = 99;
							break;
					}
					target[slot] = (char) (ch ^ key);
					position++;
					if (limit != 0) {
						break;
					}
					target = buffer;
					slot = limit;
				}
				phase = 1;
				continue;
			}
			if (limit <= position) {
				errorMessage = new String(buffer).intern();
				break;
			}
			phase = 0;
		}
	}

	/*synthetic*/ final UpdateManagerImpl this$0;

	/*synthetic*/ UpdateManagerImpl$1(UpdateManagerImpl owner) {
		super();
		this.this$0 = owner;
	}

	@Override
	public void run() {
		// The mode is read once, so a later change to updateMode does not affect a running worker.
		int mode = AbstractUpdate.updateMode;
		while (true) {
			try {
				updates: while (true) {
					// A fresh reference per update keeps one update's result from reaching
					// another; the worker writes it and the EDT step reads it.
					AtomicReference realResult = new AtomicReference(null);
					do {
						if (!this.outOfMemory.get()) {
							Update update = this.this$0.getNextUpdate();
							boolean isValid = update.isValid();
							if (mode == 0) {
								if (!isValid) {
									continue updates;
								}
								// Perform the calculation on the worker thread
								this.outOfMemory.compareAndSet(false, this.this$0.workerThreadMemoryHandler.handle(new UpdateManagerImpl$1$1(this, update, realResult)));
								// If the worker handler reported running out of memory, the thread
								// stops without posting this update.
								if (this.outOfMemory.get()) {
									return;
								}
								if (!update.isValid()) {
									continue updates;
								}
							}
							// Enter EDT! Runnable will never be executed directly on this worker thread...
							EventQueue.invokeLater(new UpdateManagerImpl$1$2(this, update, realResult));
							continue updates;
						}
					} while (mode != 0);
					return;
				}
			} catch (Exception e) {
				// After an exception the outer loop restarts the drain instead of ending the
				// thread.
				System.err.println(errorMessage);
				e.printStackTrace();
			}
		}
	}
}
