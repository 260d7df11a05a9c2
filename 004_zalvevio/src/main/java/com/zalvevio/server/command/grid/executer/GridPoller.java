/*
 * Polls the grid status of submitted processes on one background thread, in cycles. `processes`
 * holds every tracked process, and `pendingQueue` holds those still to check in the current cycle.
 * When the queue empties, the loop sleeps for the rest of the update interval and then requeues
 * every tracked process. A process leaves the set once it is done or fails.
 */
package com.zalvevio.server.command.grid.executer;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.AlreadyStoppedException;
import com.zalvevio.api.base.util.ClcRunnable;
import com.zalvevio.grid.model.GridException;
import com.zalvevio.grid.model.GridJobStatus;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.command.grid.DrmaaExecuterProcess;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.tools.ThreadTool;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;

public class GridPoller {
    
    private static final Logger logger = ClcLogger.getLogger(ServerLoggers.gridLogger, GridExecuterManager.class);
    
    
    /**
     * Guarded by this object's lock. It is the full set that each new cycle is rebuilt from.
     */
    private Set<DrmaaExecuterProcess> processes = new HashSet<DrmaaExecuterProcess>();
    private LinkedBlockingDeque<DrmaaExecuterProcess> pendingQueue = new LinkedBlockingDeque<DrmaaExecuterProcess>();
    
    private long batchStartTime = 0;
    private long iterationCount = 0;
    
    public GridPoller() {
        ClcRunnable pollLoop = new ClcRunnable() {
            @Override
            public void run(ClcRunnable.Control control) throws InterruptedException {
                pollLoop(control);
            }
        };
        try {
            ThreadTool.createWatchedThread(pollLoop, "GridPoller", true).start();
        } catch(AlreadyStoppedException e) {
            logger.info("ClcThreadFactorySingleton has already been stopped, will not start 'GridPoller' thread", e);
        }
    }
    
    public synchronized void addProcess(DrmaaExecuterProcess p) {
        processes.add(p);
        // Inserting at the head while takeLast reads from the tail gives first-in, first-out
        // order.
        pendingQueue.addFirst(p);
    }
    
    private void pollLoop(ClcRunnable.Control control) {
        while(control.shouldStop() == false) {
            
            try {
                DrmaaExecuterProcess process = takeNextProcess();
                
                try {
                    // A process that is already done is dropped without asking the grid again.
                    if(process.isDone()) {
                        removeProcess(process);
                        continue;
                    }
                    
                    GridJobStatus status = process.updateStatus();
                    
                    // The process is removed from the set before its completion callbacks run, so
                    // a later cycle will not poll it again.
                    if(process.isDone(status)) {
                        removeProcess(process);
                        process.gridExecutionDone(status);
                        process.done();
                    }
                    
                } catch(IOException e) {
                    failAndRemove(process, e);
                } catch(ServerServiceException e) {
                    failAndRemove(process, e);
                } catch(GridException e) {
                    failAndRemove(process, e);
                } catch(RuntimeException e) {
                    // An unexpected runtime exception only removes the process and logs it. Unlike
                    // the checked cases, failProcess is not called.
                    removeProcess(process);
                    logger.warn("Encountered an unexpected exception when trying to check status for a grid job", e);
                }
            } catch(InterruptedException e) {
                
            }
        }
    }
    
    private DrmaaExecuterProcess takeNextProcess() throws InterruptedException {
        boolean empty;
        
        synchronized(this) {
            empty = pendingQueue.isEmpty();
        }
        
        // If the queue is empty, we first wait for a while
        // Then all known processes are queued again
        if(empty) {
            // The setting is in seconds and is converted to milliseconds here.
            long updateInterval = 1000 * GridExecuterManager.getInstance().getUpdateInterval();
            
            if(batchStartTime > 0) {
                long iterationTime = System.currentTimeMillis() - batchStartTime;
                logger.debug("Iterating through {} jobs took {} ms", iterationCount, iterationTime);
                
                // The time spent on the last cycle is subtracted from the interval. For example, a
                // 5000 ms interval with a 1200 ms cycle sleeps 3800 ms, while a 7000 ms cycle
                // sleeps 0.
                long sleepTime = Math.max(0, updateInterval - iterationTime);
                updateInterval = sleepTime;
            }
            
            logger.debug("Sleeping for {} ms", updateInterval);
            Thread.sleep(updateInterval);
            
            synchronized(this) {
                // Refills the queue from every tracked process. If none are tracked, the queue
                // stays empty and takeLast below blocks until addProcess queues one.
                pendingQueue.addAll(processes);
            }
            
            batchStartTime = System.currentTimeMillis();
            iterationCount = 0;
        }
        
        iterationCount++;
        // Blocks while the queue is empty. iterationCount counts each take for the cycle log line.
        return pendingQueue.takeLast();
    }
    
    private synchronized void failAndRemove(DrmaaExecuterProcess process, Exception e) {
        process.failProcess(e);
        removeProcess(process);
    }
    
    private synchronized void removeProcess(DrmaaExecuterProcess p) {
        processes.remove(p);
    }
    
}
