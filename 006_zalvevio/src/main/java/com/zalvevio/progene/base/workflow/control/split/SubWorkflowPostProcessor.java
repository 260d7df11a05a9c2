/*
 * Hook that maps a split-off sub-workflow to the workflow used in its place; the shared no-op
 * instance returns its input unchanged.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.Workflow;

public interface SubWorkflowPostProcessor {
	
	SubWorkflowPostProcessor VOID_INSTANCE = new VoidSubWorkflowPostProcessor();
	
	Workflow postProcess(Workflow subWorkflow);
	
	class VoidSubWorkflowPostProcessor implements SubWorkflowPostProcessor {
		
		@Override
		public Workflow postProcess(Workflow subWorkflow) {
			return subWorkflow;
		}
		
	}
	
}
