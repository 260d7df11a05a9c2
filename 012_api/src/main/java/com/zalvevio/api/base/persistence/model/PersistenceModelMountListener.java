package com.zalvevio.api.base.persistence.model;

/**
 * The listener interface for listening to changes to persistence models being mounted (in case of an ejected MountableModel) or unmounted.
 */
public interface PersistenceModelMountListener {

    /**
     * Notification to the listener that this model has been updated in terms of being active or not, and that the listener
     * should update the state of what it holds.
     */
    public void mountChanged();
}
