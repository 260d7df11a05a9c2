package com.zalvevio.base.algo.alignment.multi;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/** Blocks until there is room in the task queue
       instead of rejecting the task.
 */
class QueueingRejectionHandler implements RejectedExecutionHandler {
    final BlockingQueue queue;
    final MultiAligner aligner;
    QueueingRejectionHandler(MultiAligner multiAligner, BlockingQueue queue) {
        this.aligner = multiAligner;
        this.queue = queue;
    }
    @Override
    public void rejectedExecution(Runnable runnable,
                                  ThreadPoolExecutor threadPoolExecutor) {
        try {
            queue.put(runnable);  // Wait until there is room in the queue
        } catch (InterruptedException e) {
            e.printStackTrace();  // Give up
        }
    }
}
