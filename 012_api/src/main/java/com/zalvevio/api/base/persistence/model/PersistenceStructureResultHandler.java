package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;

/**
 * Callback to handle the results from asynchronous calls in the persistence model
 */
public abstract class PersistenceStructureResultHandler implements ResultHandler {

    /**
     * Dispatches an asynchronous result on the calling thread. A PersistenceException goes to
     * handleException and anything else is cast to PersistenceStructure. A null result reaches
     * handleResult as null.
     */
    public void callHandler(Object object) {
        if (object instanceof PersistenceException) {
            handleException((PersistenceException) object);
        } else {
            handleResult((PersistenceStructure) object);
        }
    }


    /**
     * The implementation of this method is called by the PersistenceModel when the result is ready.
     *
     * @param result an implementation of PersistentStructureResultHandler
     */
    protected abstract void handleResult(PersistenceStructure result);


    /**
     * In case an error happened while waiting for the result, this method is called from the asynchronousely executing PersistentModel
     *
     * @param exception the same exception that would have been thrown if executing the same call blockingly on a PersistenceModel
     */
    protected abstract void handleException(PersistenceException exception);
}
