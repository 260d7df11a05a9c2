/*
 * Runs a Join over a PipelineIterator on its own thread and keeps either the join's result or the
 * exception it threw, for later retrieval through getResult.
 */
package com.zalvevio.api.clc.pipeline.internal;

import com.zalvevio.api.clc.pipeline.Join;
import com.zalvevio.api.clc.pipeline.PipelineIterator;

public class JoinThread<PARTRESULT, RESULT> extends Thread {
    
    private Join<PARTRESULT, RESULT> joiner;
    private PipelineIterator<PARTRESULT> iterator;
    private volatile RESULT result;
    private Exception exception;

    public JoinThread(Join<PARTRESULT, RESULT> joiner, PipelineIterator<PARTRESULT> iterator) {
        this.joiner = joiner;
        this.iterator = iterator;
        result = null;
    }

    @Override
    public void run() {
        try {
            result = joiner.join(iterator);
        } catch (Exception e) {
            exception = e;
        }
    }


    /**
     * Call only after the thread has finished, for example after join(); a stored exception is
     * rethrown, otherwise the result, possibly null, is returned.
     */
    public RESULT getResult() throws Exception {
        try {
            if (exception != null) {
                throw exception;
            }
        } catch (Exception e) {
            throw e;
        }
        return this.result;
    }

}
