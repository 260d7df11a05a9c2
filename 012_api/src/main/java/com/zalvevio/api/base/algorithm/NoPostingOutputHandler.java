/*
 * Lets an algo keep reporting status and messages while none of its output objects reach the inner
 * handler. postOutputObjects is final, so subclasses cannot bring posting back.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Output handler that ignores posted output objects and forwards status and messages to the inner handler.
 */
public class NoPostingOutputHandler implements OutputHandler {

    protected final OutputHandler inner;

    public NoPostingOutputHandler(final OutputHandler outputHandler) {
        this.inner = outputHandler;
    }

    public final void postOutputObjects(List<? extends ClcObject> objects, Algo producer, OutputPostingInfo outputPostingInfo) throws AlgoException, InterruptedException {
        // All that remains of the post is a debug line with the producer's class key, so producer
        // must not be null.
        ClcLogger.Core.debug("Output objects ignored from " + producer.getClassKey());
    }

    public void postStatus(String status, Algo producer) {
        inner.postStatus(status, producer);
    }

    public void postMessage(String message, Algo producer) {
        inner.postMessage(message, producer);
    }
}
