/*
 * Runs posted updates on one background worker thread in queue order and hands each result to the
 * Swing event thread. postUpdate performs the dummy update on the caller's thread and then queues
 * the entry. The worker computes getResultForRealUpdate and schedules performRealUpdate through
 * EventQueue.invokeLater. invalidateUpdates removes an owner's queued entries, matched by
 * identity, and invalidates its running one. Validity is rechecked before each stage, so an
 * invalidated update skips its remaining stages.
 */
package com.zalvevio.api.clc.gui.framework.update;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.EventQueue;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

class UpdateManagerImpl implements UpdateManager {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "UpdateManagerImpl");

	private static class QueueEntry {
		Object owner;
		Update<?> update;
		QueueEntry(Object owner, Update<?> update) {
			this.owner = owner;
			this.update = update;
		}
	}
	private final LinkedList<QueueEntry> queue;
	private QueueEntry currentEntry;
	
	/**
	 * There is one handler per thread context, each with its own message. The boolean that handle
	 * returns is used as the out-of-memory flag.
	 */
	private MemoryUtil.MemoryHandler workerThreadMemoryHandler = MemoryUtil.createMemoryHandler(WorkbenchManager.getSharedInstance(), "Not enough memory for doing background calculation");
	private MemoryUtil.MemoryHandler edtMemoryHandler = MemoryUtil.createMemoryHandler(WorkbenchManager.getSharedInstance(), "Not enough memory for updating UI with result of background calculation");
	
	UpdateManagerImpl() {
		queue = new LinkedList<QueueEntry>();
		Thread workerThread = new Thread("UpdateManagerWorkerThread") {

			private AtomicBoolean outOfMemory = new AtomicBoolean(false);
			
			@Override
			public void run() {
				while (true) {
					try {
						final AtomicReference<Object> realResult = new AtomicReference<Object>(null);
						// Once either handler reports a memory failure, the worker thread exits
						// and no further queued updates are processed.
						if (outOfMemory.get()) 
							return;
						final Update<?> update = getNextUpdate();
						if (!update.isValid())
							continue;
						// compareAndSet(false, x) can only turn the flag on; a later false result
						// never clears it.
						outOfMemory.compareAndSet(false, workerThreadMemoryHandler.handle(new Runnable() {
							public void run() {
								if (update.isValid())
									realResult.set(update.getResultForRealUpdate());
							}
							
						}));
						if (outOfMemory.get())
							return;
						if (!update.isValid())
							continue;
						// realResult is an AtomicReference, so the value set on the worker thread
						// is visible when the event thread reads it.
						EventQueue.invokeLater(new Runnable() {
							@SuppressWarnings("unchecked")
							@Override
							public void run() {
								if (!update.isValid())
									return;
								outOfMemory.compareAndSet(false, edtMemoryHandler.handle(new Runnable() {
									public void run() {
										if (!update.isValid())
											return;
										((Update)update).performRealUpdate(realResult.get());
									}
									
								}));
							}
						});
					} catch (Exception e) {
						// Catching here keeps the worker loop running after one update throws.
						LOGGER.error("Exception caught by GUI asynchronous updater thread:", e);
					}
				}
			}
			
		};
		workerThread.setPriority(Thread.NORM_PRIORITY);
		workerThread.start();
	}
	

	public void postUpdate(Object owner, Update<?> update) {
		update.performDummyUpdate();
		synchronized (queue) {
			queue.addLast(new QueueEntry(owner, update));
			queue.notifyAll();
		}
	}

	public void invalidateUpdates(Object owner) {
		synchronized (queue) {
			// The running entry has already left the queue, so currentEntry is the only way to
			// reach it.
			if (currentEntry != null && currentEntry.owner == owner)
				currentEntry.update.invalidate();
			Iterator<QueueEntry> it = queue.iterator();
			while (it.hasNext()) {
				QueueEntry entry = it.next();
				if (entry.owner == owner) {
					entry.update.invalidate();
					it.remove();
				}
			}
		}
	}

	private Update<?> getNextUpdate() {
		synchronized (queue) {
			// This is cleared while waiting, so invalidateUpdates does not invalidate an entry
			// that has already finished.
			currentEntry = null;
			while (queue.size() == 0) {
				try {
					// notifyAll in postUpdate wakes this wait, and the while loop rechecks for an
					// entry after any wakeup.
					queue.wait();
				} catch (InterruptedException e) {
					// ignored, keep waiting for an entry
				}
			}
			currentEntry = queue.removeFirst();
			return currentEntry.update;
		}
	}

}
