package com.zalvevio.api.clc.persistence.fulltextsearch.queue;

import java.util.concurrent.CountDownLatch;

/*
 * Queue marker that lets a caller wait until the queue has been processed up to this point.
 */
public class MileStoneElement
implements QueueElement {
    private final CountDownLatch doneSignal = new CountDownLatch(1);
    /**
     * Volatile so getDescription, called from any thread, sees the flag once setProcessed has run.
     */
    private volatile boolean isProcessed = false;

    /**
     * Blocks until setProcessed is first called; returns at once after that, and throws if the
     * waiting thread is interrupted.
     */
    public void waitProcessed() throws InterruptedException {
        this.doneSignal.await();
    }

    public void setProcessed() {
        // The flag is set before the latch opens, so a released waiter reads true.
        this.isProcessed = true;
        this.doneSignal.countDown();
    }

    @Override
    public String getDescription() {
        StringBuilder stringBuilder = new StringBuilder().append("Milestone, is processed: ");
        boolean processed = this.isProcessed;
        return stringBuilder.append(processed).toString();
    }
}
