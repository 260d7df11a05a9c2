package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;

import org.slf4j.Logger;

public abstract class VoidResultHandler implements ResultHandler {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence,
            VoidResultHandler.class);

    public VoidResultHandler() {}

    /**
     * {@link ResultHandler#callHandler(Object)}.
     * 
     * @param result The result.
     */
    @Override
    public void callHandler(final Object result) {
        // Exactly one handler runs per call. A PersistenceException goes to handleException, and
        // everything else counts as success.
        if (result instanceof PersistenceException) {
            handleException((PersistenceException) result);
        } else {
            // A null result is the normal success value. Any other non-exception value is logged
            // as an error but still treated as success.
            if (result != null) {
                LOGGER.error("callHandler(): argument was neither null nor a PersistenceException: "
                        + result);
            }
            handleResult();
        }
    }

    /**
     * Called on successful completion of the result producing function.
     */
    protected abstract void handleResult();

    /**
     * Called when the result producing function caused an exception.
     * 
     * @param exception The exception.
     */
    protected abstract void handleException(final PersistenceException exception);
}
