/*
 * Result of the duplicate scan: the producing element and its output handler, plus the output
 * elements that get the same object from that channel.
 */
package com.zalvevio.api.clc.base.workflow.output;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.Collection;

public interface DuplicateOutputs
{
	WorkflowElement getProducerElement();
	WorkflowHandler getProducerOutputHandler();
	Collection<? extends WorkflowElement> getOutputs();
}
