package com.zalvevio.api.clc.gui.framework.update;

import java.awt.EventQueue;

/**
 * This class makes implementation of instances of {@link Update} easier.
 * <p>
 * It adds handling of invalidation to ensure synchronism between <code>isValid</code>
 * and <code>invalidate</code> and it handles safe calls to the <code>cleanup</code>
 * method.
 * <p>
 *
 * @see Update
 * @see UpdateManager
 */
public abstract class AbstractUpdate<T> implements Update<T> {
    /**
     * Starts valid. Once cleared by invalidate it is never set back to true.
     */
    private boolean valid = true;
    
    @Override
    public final synchronized boolean isValid() {
        return valid;
    }
    
    @Override
    public final void invalidate() {
        // The flag is read and cleared under the lock, so among concurrent invalidate calls only
        // one sees true and cleanup is scheduled at most once.
        boolean oldValue;
        synchronized (this) {
            oldValue = valid;
            valid = false;
        }
        if (oldValue) {
            // Cleanup is posted to the event thread outside the lock, so it never runs while this
            // monitor is held.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    cleanup();
                }
            });
        }
    }
    
    /**
     * Override this instead of the <code>invalidate</code> method to
     * cause cleanup code to be run.
     * <p>
     * The cleanup code will be run on the AWT Event Dispatching Thread
     * and only run if the update actually was valid at the time of
     * invalidation.
     * <p>
     * There are no guarantees about how these cleanup methods are ordered.
     */
    protected abstract void cleanup();
}
