/*
 * Passes every output post, status and message unchanged to the wrapped handler, including the
 * producer and posting info. Because the methods are not final, a subclass can change one kind of
 * post while the others still reach the delegate.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public class DelegatingOutputHandler implements OutputHandler {

    private final OutputHandler delegate;

    public DelegatingOutputHandler(OutputHandler delegate) {
        this.delegate = delegate;
    }

    public void postOutputObjects(List<? extends ClcObject> objects, Algo producer, OutputPostingInfo outputPostingInfo) throws AlgoException, InterruptedException {
        delegate.postOutputObjects(objects, producer, outputPostingInfo);
    }

    public void postStatus(String status, Algo producer) {
        delegate.postStatus(status, producer);
    }

    public void postMessage(String message, Algo producer) {
        delegate.postMessage(message, producer);
    }
}
