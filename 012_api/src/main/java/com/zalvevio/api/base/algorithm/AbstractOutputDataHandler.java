/*
 * A no-op handler: all three posting callbacks do nothing, so subclasses override only what they
 * need.
 */
package com.zalvevio.api.base.algorithm;

public class AbstractOutputDataHandler<T> implements OutputDataHandler<T> {
    @Override
    public void startPosting() {
    }

    @Override
    public void postOutputObject(T object) {
    }

    @Override
    public void endPosting() {
    }
}
