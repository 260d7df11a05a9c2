package com.zalvevio.api.free.misc;

/**
 * Told when a {@link ClcObservable} it observes changes.
 */
public interface ClcObserver {

    public void update(ClcObservable observable);
}
