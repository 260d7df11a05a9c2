package com.zalvevio.api.clc.gui.framework.update;

/**
 * The interface that describes an update manager, capable of scheduling
 * updates, such as in a working thread or on the EDT. Updates are posted
 * under an ID, so that all updates on that ID can be invalidated together
 * by invoking {@link #invalidateUpdates(java.lang.Object)}.
 */
public interface UpdateManager {

    /**
     * Posts the update and registers it to the update manager, whereafter it
     * becomes scheduled.
     *
     * @see Update
     *
     * @param updateID The ID the update is associated with, so that
     * {@link #invalidateUpdates(java.lang.Object)} can find it.
     * @param updateExecutor The update to schedule.
     */
    public void postUpdate(Object updateID, Update<?> updateExecutor);

    /**
     * Invalidates all updates on the given ID.
     *
     * @param updateID Current valid updates with this updateID will be invalidated.
     */
    public void invalidateUpdates(Object updateID);
}
