package com.zalvevio.api.free.framework.currentobject;

/**
 * Told when another {@link CurrentObjectsContainer} becomes the current one.
 */
public interface CurrentContainerListener {

    /**
     * @param oldContainer the container that was current before, may be null
     * @param container the container that is current now, may be null
     */
    public void currentContainerChanged(CurrentObjectsContainer oldContainer, CurrentObjectsContainer container);
}
