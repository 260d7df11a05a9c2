package com.zalvevio.api.free.framework.persistence;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceElementResultHandler;

import javax.swing.SwingUtilities;

/**
 * A convenience class for implementing event thread result handlers for api requests
 * expecting {@link com.zalvevio.api.base.persistence.model.PersistenceElement} results,
 * or {@link com.zalvevio.api.base.persistence.PersistenceException} failures.
 * The results and exceptions are handled in the event thread, so swing operations are safe.
 */
public abstract class PersistenceElementResultHandlerEventThread extends PersistenceElementResultHandler {

    /**
     * Exceptions go to handleException and anything else is treated as the element. Both are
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
            final PersistenceElement res = (PersistenceElement) o;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    handleResult(res);
                }
            });
        }
    }
}
