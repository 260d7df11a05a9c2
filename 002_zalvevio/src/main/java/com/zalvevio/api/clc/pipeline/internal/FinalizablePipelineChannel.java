/*
 * Forwards pushes from the split to a pipeline executor facade as task data until
 * stopAcceptingCallsToPush is called. After that call, push throws IllegalArgumentException.
 * Failures from the facade are logged rather than rethrown, so the split keeps running.
 */
package com.zalvevio.api.clc.pipeline.internal;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.exceptions.PipelineClosedException;

import org.slf4j.Logger;

public class FinalizablePipelineChannel<INPUT> extends AbstractPipelineChannel<INPUT> {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, FinalizablePipelineChannel.class);
    
    private PipelineExecutorFacade<?, INPUT, ?> pipelineManager;
    /**
     * Plain non-volatile flag that starts true; nothing in this class sets it back to true.
     */
    private boolean acceptingCallsToPush = true;

    public FinalizablePipelineChannel(PipelineExecutorFacade<?, INPUT, ?> pipelineManager) {
        this.pipelineManager = pipelineManager;
    }
    
    @Override
    public void push(String group, INPUT input) {
        try {
            if (acceptingCallsToPush) {
                queueTask(group, input);
            } else {
                throw new IllegalArgumentException("push() cannot be called after performSplit has returned");
            }
        } catch (IllegalArgumentException e) {
            // Pass on argument exceptions
            throw e;
        }
    }
    
    public void stopAcceptingCallsToPush() {
        acceptingCallsToPush = false;
    }

    /**
     * PipelineExecutionException is logged as an error and PipelineClosedException as info;
     * neither reaches the caller, so a push into a closed pipeline is dropped.
     */
    protected void queueTask(String group, INPUT input) {
        try {
            this.pipelineManager.addTaskData(group, input);
        } catch (PipelineExecutionException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (PipelineClosedException e) {
            LOGGER.info("Pipeline already closed, ignoring result");
        }
    }

}
