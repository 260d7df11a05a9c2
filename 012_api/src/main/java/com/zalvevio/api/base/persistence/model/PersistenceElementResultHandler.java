/*
 * Dispatches each callback object to a subclass hook: PersistenceException instances go to
 * handleException, and everything else is treated as a PersistenceElement result.
 */
package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;

public abstract class PersistenceElementResultHandler implements ResultHandler {

    public void callHandler(Object object) {
        if (object instanceof PersistenceException) {
            handleException((PersistenceException) object);
        } else {
            // A null object fails the instanceof test, passes the cast, and arrives here as null.
            handleResult((PersistenceElement) object);
        }
    }


    protected abstract void handleResult(PersistenceElement result);


    protected abstract void handleException(PersistenceException exception);
}
