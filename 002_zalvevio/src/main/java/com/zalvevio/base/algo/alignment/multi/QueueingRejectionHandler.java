package com.zalvevio.base.algo.alignment.multi;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * When the executor rejects a task, this handler puts it on the given queue instead, blocking
 * until there is room. If the wait is interrupted, the error is logged and the task is not queued.
 */
class QueueingRejectionHandler implements RejectedExecutionHandler{
	final BlockingQueue queue;
	final AlignmentEngine engine;
	
	QueueingRejectionHandler(final AlignmentEngine engine,BlockingQueue iQueue){
		this.engine=engine;
		queue=iQueue;
	}
	
	public void rejectedExecution(Runnable aCommand, final ThreadPoolExecutor aExecutor) {
		try {
			queue.put(aCommand);
		} catch (InterruptedException e) {
			AlignmentEngine.LOGGER.error("",e);
		}
	}

}
