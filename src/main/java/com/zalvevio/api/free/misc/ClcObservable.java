package com.zalvevio.api.free.misc;

/**
 * An object that tells its {@link ClcObserver}s when it changes.
 */
public interface ClcObservable {

    public void addObserver(ClcObserver observer);

    /**
     * Calls {@link ClcObserver#update(ClcObservable)} on every observer.
     */
    public void notifyObservers();
}
