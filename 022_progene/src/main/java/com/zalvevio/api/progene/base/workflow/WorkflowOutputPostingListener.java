package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;

/**
 * Listener for when a workflow post output from algorithms.
 *
 */
public interface WorkflowOutputPostingListener {
    /**
     * Called when output is posted from an algorithm.
     *
     * @param workflowElement the workflow element the output should be posted to.
     * @param postedObjects the objects that have been posted.
     */
    void onPostedToOutput(WorkflowElement workflowElement, Collection<? extends ClcObject> postedObjects);
}
