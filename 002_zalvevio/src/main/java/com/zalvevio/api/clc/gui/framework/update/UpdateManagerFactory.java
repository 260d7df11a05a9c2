package com.zalvevio.api.clc.gui.framework.update;

/**
 * This factory returns instances of {@link UpdateManager}.
 * <P>
 * Currently all API objects will be updated using the same UpdateManager.
 * <p>
 *
 * @see UpdateManager
 */
public class UpdateManagerFactory {
    /**
     * Guarded by the class lock in getUpdateManager. Creating the instance starts a worker thread,
     * so only one is ever made.
     */
    private static UpdateManager manager;
    
    /**
     * Returns an implementation of the {@link UpdateManager}.
     * <P>
     * This method is synchronized, so all callers get the same shared instance.
     * <P>
     * @return the shared instance of an UpdateManager.
     */
    public synchronized static UpdateManager getUpdateManager() {
        // A single shared instance is created lazily
        if (manager == null)
            manager = new UpdateManagerImpl();
        
        return manager;
    }
}
