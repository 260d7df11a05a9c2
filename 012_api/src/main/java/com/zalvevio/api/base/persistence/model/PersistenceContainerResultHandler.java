/*
 * Splits each asynchronous result between two subclass hooks, telling a failure from a success by
 * its runtime type alone.
 */
package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;

public abstract class PersistenceContainerResultHandler implements ResultHandler {

    public void callHandler(Object object) {
        if (object instanceof PersistenceException) {
            handleException((PersistenceException) object);
        } else {
            // Null also lands here, since instanceof is false for null; any other non-container
            // type throws ClassCastException.
            handleResult((PersistenceContainer) object);
        }
    }


    protected abstract void handleResult(PersistenceContainer result);


    protected abstract void handleException(PersistenceException exception);

}
