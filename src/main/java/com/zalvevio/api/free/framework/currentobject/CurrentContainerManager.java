package com.zalvevio.api.free.framework.currentobject;

/**
 * Keeps track of the current {@link CurrentObjectsContainer} of a workspace and tells its
 * listeners when it changes.
 */
public interface CurrentContainerManager {

    public void addContainerListner(CurrentContainerListener listener);

    public void removeContainerListener(CurrentContainerListener listener);

    public void setCurrentContainer(CurrentObjectsContainer container);

    public CurrentObjectsContainer getCurrentContainer();
}
