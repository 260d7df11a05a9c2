package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * An {@link Algorithm} that can write a log of what it did, which is opened when it has run.
 */
public interface MakeLogAlgorithm extends Algorithm {

    boolean makeLog();

    void setMakeLog(boolean makeLog);

    /**
     * @return the log of the last run
     */
    ClcObject getLog();
}
