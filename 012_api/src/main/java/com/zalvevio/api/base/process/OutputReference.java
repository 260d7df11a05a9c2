package com.zalvevio.api.base.process;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.Collections;
import java.util.List;

/**
 * Implemented by processes to support access to process outputs
 */
public interface OutputReference {
    /**
     * The defaults describe a process with no outputs, no messages and no log. Implementers
     * override only what they can supply.
     */
    default List<String> getOutputReferences(ApplicationContext appContext) {
        return Collections.emptyList();
    }

    /**
     * Log output from the process. May return null if no log is available.
     */
    default AlgoLog getLogs(ApplicationContext appContext)
    {
        return null;
    }

    default List<String> getMessages(ApplicationContext appContext) {
        return Collections.emptyList();
    }

    /**
     * A list of all the detected server side errors.
     * @return the detected server errors, or an empty list if no errors was returned
     */
    default List<ThinException> getServerExceptions(){ return Collections.emptyList(); }

}
