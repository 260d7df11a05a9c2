/*
 * Forwards startPosting, each posted object and endPosting unchanged to the wrapped handler;
 * methods are not final, so a subclass can intercept single calls.
 */
package com.zalvevio.api.base.algorithm;

public class DelegatingOutputDataHandler<T> implements OutputDataHandler<T> {

    private final OutputDataHandler<T> delegate;

    public DelegatingOutputDataHandler(OutputDataHandler<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void startPosting() {
        delegate.startPosting();
    }

    @Override
    public void postOutputObject(T object) {
        delegate.postOutputObject(object);
    }

    @Override
    public void endPosting() {
        delegate.endPosting();
    }
}
