package com.zalvevio.api.free.framework.persistence;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.IteratorResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;

import java.util.Iterator;

import javax.swing.SwingUtilities;

/**
 * A convenience class for implementing event thread result handlers for api requests
 * expecting iterators of {@link com.zalvevio.api.base.persistence.model.PersistenceStructure} results,
 * or {@link com.zalvevio.api.base.persistence.PersistenceException} failures.
 */
public abstract class IteratorResultHandlerEventThread extends IteratorResultHandler {

    /**
     * Implementers should implement this in order to handle found persistence structures.
     * The handling is done in the event thread, so swing operations are safe.
     * @param iterator the structures
     */
    protected abstract void handleResult(Iterator<PersistenceStructure> iterator);

    /**
     * Implementers should implement this in order to handle exceptions.
     * The handling is done in the event thread, so swing operations are safe.
     * @param ex the exception
     */
    protected abstract void handleException(final PersistenceException ex);

    /**
     * The argument is either a PersistenceException or the result. Both handlers are queued with
     * invokeLater, so they run on the Swing event thread after this method has returned.
     */
    public void callHandler(Object o) {
        if (o instanceof PersistenceException) {
            // Copied into a final local so the anonymous Runnable can capture it.
            final PersistenceException e = (PersistenceException) o;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    handleException(e);
                }
            });
        } else {
            // Anything that is not an exception is treated as the result. A non-Iterator throws
            // ClassCastException here on the calling thread, and null reaches handleResult as
            // null.
            final Iterator<PersistenceStructure> res = (Iterator<PersistenceStructure>) o;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    handleResult(res);
                }
            });
        }
    }
}
