package com.zalvevio.api.clc.gui.framework.update;

/**
 * Interface describing the essential methods for updates whose result is
 * calculated on a worker thread and then applied on the EDT, unless the
 * update has been invalidated in the meantime.
 */
public interface Update<T> {

    /**
     * Performs whatever "dummy" code that wishes to be done prior to calculating
     * and using the real update when its ready.
     */
    public void performDummyUpdate();

    /**
     * Calculates the real update to perform.
     */
    public T getResultForRealUpdate();

    /**
     * Performs the real update with the calculated result.
     * The real update will only be invoked if this update has not been
     * invalidated.
     * <p>
     * Note this method is invoked on event queue thread.
     */
    public void performRealUpdate(T result);

    /**
     * Marks this update as out of date, so that it is not performed.
     */
    public void invalidate();

    /**
     * If {@code false}, then it doesn't make sense to
     * perform this update.
     */
    public boolean isValid();

}
