/*
 * Prepares grid processes on a background thread before they are polled. addProcess queues a
 * process, and the loop takes processes one at a time in arrival order. Each process not yet done
 * is initialized and has its grid execution set up, then is passed to the poller. A checked
 * failure marks the process failed instead of passing it on.
 */
package com.zalvevio.server.command.grid.executer;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.AlreadyStoppedException;
import com.zalvevio.api.base.util.ClcRunnable;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.grid.model.GridException;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.command.grid.DrmaaExecuterProcess;
import com.zalvevio.server.tools.ThreadTool;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;

public class GridSubmitter {
    
    private static final Logger logger = ClcLogger.getLogger(ServerLoggers.gridLogger, GridExecuterManager.class);
    
    /**
     * The thread-safe deque lets addProcess callers and the preparation thread share it without
     * further locking.
     */
    private LinkedBlockingDeque<DrmaaExecuterProcess> submissionQueue = new LinkedBlockingDeque<DrmaaExecuterProcess>();
    private GridPoller poller;
    
    public GridSubmitter(GridPoller poller) {
        this.poller = poller;
        
        ClcRunnable prepareLoop2 = new ClcRunnable() {
            @Override
            public void run(ClcRunnable.Control control) throws InterruptedException {
                prepareLoop2(control);
            }
        };
        try {
            // If the thread factory is already stopped, no thread runs and queued processes are
            // never prepared.
            ThreadTool.createWatchedThread(prepareLoop2, "PrepareDrmaaExecution", true).start();
        } catch(AlreadyStoppedException e) {
            logger.info("ClcThreadFactorySingleton has already been stopped, will not start 'PrepareDrmaaExecution' thread", e);
        }
    }
    
    public synchronized void addProcess(DrmaaExecuterProcess p) {
        logger.trace("addGridProcess({})", p);
        // Added at the head and taken from the tail, so processes are prepared in the order they
        // arrive.
        submissionQueue.addFirst(p);
    }
    
    private void prepareLoop2(ClcRunnable.Control control) {
        while(control.shouldStop() == false) {
            logger.trace("prepareLoop() iteration start");
            DrmaaExecuterProcess process = null;
            try {
                // Blocks until a process is queued. An interrupt here leaves process null but only
                // reaches the empty catch below.
                process = submissionQueue.takeLast();
                
                long t1 = System.currentTimeMillis();
                logger.trace("Initializing {}", process);
                // A process that is already done is skipped and never reaches the poller.
                if(process.isDone() == false) {
                    // init must finish before initGridExecution, and both must finish before the
                    // process is polled.
                    process.init();
                    
                    long t2 = System.currentTimeMillis();
                    logger.trace("Initializing Grid Execution of {}", process);
                    process.initGridExecution();
                    
                    long t3 = System.currentTimeMillis();
                    logger.trace("Initializing of {} done, adding to iterator queue and process list", process);
                    
                    // Logs both stages and their sum. For example, 40 ms and 60 ms give "40 ms +
                    // 60 ms = 100 ms".
                    logger.debug("Initialization of {} took {} ms + {} ms = {} ms", process, t2 - t1, t3 - t2, t3 - t1);
                    
                    poller.addProcess(process);
                }
            } catch(GridException e) {
                // GridException, ServiceException and IOException all mark the process failed, and
                // the loop moves on to the next one.
                process.failProcess(e);
            } catch(ServiceException e) {
                process.failProcess(e);
            } catch(IOException e) {
                process.failProcess(e);
            } catch(InterruptedException e) {
                
            }
        }
        
    }
    
    
    
}
