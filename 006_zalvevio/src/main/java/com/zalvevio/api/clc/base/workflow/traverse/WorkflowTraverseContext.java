/*
 * Questions a workflow traversal asks about each element: whether it passes through, whether a
 * given output channel does, whether it passes through in tandem, and whether it forwards.
 */
package com.zalvevio.api.clc.base.workflow.traverse;

import com.zalvevio.api.base.workflow.WorkflowElement;

public interface WorkflowTraverseContext {

    boolean isPassThrough(WorkflowElement element);

    boolean isPassThroughOutputChannel(WorkflowElement element, String outputChannelName);

    boolean isTandemPassThrough(WorkflowElement element);

    boolean isForwarding(WorkflowElement element);
}
