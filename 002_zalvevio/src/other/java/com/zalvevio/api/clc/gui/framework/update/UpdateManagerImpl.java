/*
 * Runs posted updates in two phases. postUpdate applies the update's dummy result at once and
 * queues an entry. A single worker thread then takes entries in FIFO order, computes
 * getResultForRealUpdate, and hands that result to the AWT event thread for performRealUpdate.
 * Validity is rechecked before each phase, so invalidateUpdates can stop the work at any point.
 * Once either memory handler's handle call returns true, a shared flag is set and the worker loop
 * ends at its next check, so no further updates run.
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

/**
 * An update manager that computes updates on a worker thread and applies
 * their results on the AWT event thread.
 */
class UpdateManagerImpl implements UpdateManager {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "UpdateManagerImpl");
    
    /**
     * Pending entries in FIFO order; its monitor also guards currentEntry.
     */
    private final LinkedList<QueueEntry> queue;
    /**
     * The entry the worker most recently took; it is cleared when the worker asks for the next
     * one, and it lets invalidateUpdates reach an update that is already being computed.
     */
    private QueueEntry currentEntry;
    private MemoryUtil.MemoryHandler workerThreadMemoryHandler =
        MemoryUtil.createMemoryHandler(WorkbenchManager.getSharedInstance(), "Not enough memory for doing background calculation");
    private MemoryUtil.MemoryHandler edtMemoryHandler =
        MemoryUtil.createMemoryHandler(WorkbenchManager.getSharedInstance(), "Not enough memory for updating UI with result of background calculation");

    UpdateManagerImpl() {
        queue = new LinkedList<QueueEntry>();
        
        Thread t = new Thread("UpdateManagerWorkerThread") {
            // Never reset once set, so a single true result from either memory handler ends this
            // thread for good.
            private AtomicBoolean outOfMemory = new AtomicBoolean(false);
            
            @Override
            public void run() {
                while (true) {
                    try {
                        if (outOfMemory.get())
                            break;
                        // Blocks in getNextUpdate until an entry has been queued.
                        final Update update = getNextUpdate();
                        final AtomicReference<Object> realResult = new AtomicReference<Object>(null);
                        if (!update.isValid())
                            continue;

                        // Computes the result on this thread inside the worker memory handler; the
                        // AtomicReference carries it over to the event thread.
                        outOfMemory.compareAndSet(false, workerThreadMemoryHandler.handle(new Runnable() {
                            public void run() {
                                if (update.isValid())
                                    realResult.set(update.getResultForRealUpdate());
                            }
                        }));
                        if (outOfMemory.get())
                            break;
                        
                        // Rechecked because the update may have been invalidated while its result
                        // was being computed.
                        if (!update.isValid())
                            continue;

                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                // Checked again on the event thread, since invalidateUpdates may
                                // run between posting this runnable and running it.
                                if (!update.isValid())
                                    return;
                                outOfMemory.compareAndSet(false, edtMemoryHandler.handle(new Runnable() {
                                    public void run() {
                                        if (!update.isValid())
                                            return;
                                        update.performRealUpdate(realResult.get());
                                    }
                                }));
                            }
                        });
                        
                    } catch (Exception e) {
                        // Exceptions are logged rather than rethrown, so one failing update does
                        // not stop the loop.
                        LOGGER.error("Exception caught by GUI asynchronous updater thread:", e);
                    }
                }
            }
        };
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    @Override
    public void postUpdate(final Object owner, final Update<?> update) {
        // The dummy update runs at once on the caller's thread, before the entry is queued.
        update.performDummyUpdate();
        
        synchronized (queue) {
            queue.addLast(new QueueEntry(owner, update));
            // Wakes the worker if it is waiting in getNextUpdate.
            queue.notifyAll();
        }
    }
    
    @Override
    public void invalidateUpdates(Object owner) {
        synchronized (queue) {
            if (currentEntry != null) {
                // Owners are matched by identity. The entry in flight is only invalidated, because
                // it has already left the queue.
                if (currentEntry.owner == owner)
                    currentEntry.update.invalidate();
            }
            for (Iterator<QueueEntry> iter = queue.iterator(); iter.hasNext(); ) {
                QueueEntry entry = iter.next();
                if (entry.owner == owner) {
                    entry.update.invalidate();
                    iter.remove();
                }
            }
        }
    }

    /**
     * Clears currentEntry first so a finished update is no longer treated as in flight; an
     * InterruptedException is ignored and waiting resumes.
     */
    private Update<?> getNextUpdate() {
        synchronized (queue) {
            currentEntry = null;
            while (queue.size() == 0) {
                try {
                    queue.wait();
                } catch (InterruptedException ignored) {
                }
            }
            currentEntry = queue.removeFirst();
            return currentEntry.update;
        }
    }
    
    private static class QueueEntry {
        Object owner;
        Update<?> update;
        /**
         * Builds one palette manager per editor on top of a single PaletteHandler of the editor's
         * side-panel palette type. The handler's component and every container the handler
         * registers are added to the editor's main frame, but only when that frame is a MainFrame.
         * A listener on the editor context shows detached palettes only while this editor is
         * current. The returned manager mostly forwards to the handler. For side-panel views it
         * creates palettes and keeps each palette's expansion in step with its model in both
         * directions. cleanup releases the handler and removes the context listener.
         */
        QueueEntry(Object owner, Update<?> update) {
            this.owner = owner;
            this.update = update;
        }
    }
}
