package com.zalvevio.api.free.framework.persistence;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainerResultHandler;

import javax.swing.SwingUtilities;

/**
 * A convenience class for implementing event thread result handlers for api requests
 * expecting {@link com.zalvevio.api.base.persistence.model.PersistenceContainer} results,
 * or {@link com.zalvevio.api.base.persistence.PersistenceException} failures.
 * The results and exceptions are handled in the event thread, so swing operations are safe.
 */
public abstract class PersistenceContainerResultHandlerEventThread extends PersistenceContainerResultHandler {

    /**
     * Exceptions go to handleException and anything else is treated as the container. Both are
     * queued with invokeLater, so they run on the event thread after this call returns.
     */
    public void callHandler(Object o) {
        if (o instanceof PersistenceException) {
            final PersistenceException e = (PersistenceException) o;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    handleException(e);
                }
            });
        } else {
            // A null argument passes this cast and reaches handleResult as null. Any other type
            // throws ClassCastException on the calling thread.
            final PersistenceContainer res = (PersistenceContainer) o;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    handleResult(res);
                }
            });
        }
    }
}
