/*
 * Groups, for one sub-workflow key, a backcheck end-control connection source and connection
 * target, and builds empty backcheck sub-workflows for that same key. The constructor creates a
 * single collect output info and passes that one instance to both the source and the target, so
 * the two share it. The getters return the objects built at construction.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.clc.base.workflow.control.CollectControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BackcheckEndControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BackcheckEndControlInEmptyConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EmptyBackcheckSubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;

/**
 * 
 * Bundle of the backcheck end-control source and target for a sub-workflow,
 * sharing one collect output info, and a factory for an empty backcheck sub-workflow.
 *
 */

class BackcheckSubWorkflowBundle 
{
	private final SubWorkflowKey subWorkflowKey;
	private final BackcheckEndControlInEmptyConnectionSource inEmptyConnectionSource;
	private final BackcheckEndControlConnectionTarget connectionTarget;
	
	
	public BackcheckSubWorkflowBundle (SubWorkflowKey subWorkflowKey)
	{
		this.subWorkflowKey = subWorkflowKey;
		CollectControlWorkflowOutputInfo outputInfo = new CollectControlWorkflowOutputInfo();
		// The same outputInfo instance goes to this source and to the target on the next line.
		// Creating a separate info for each would stop them sharing one collect output.
		this.inEmptyConnectionSource = new BackcheckEndControlInEmptyConnectionSource(subWorkflowKey, outputInfo);
		this.connectionTarget = new BackcheckEndControlConnectionTarget(subWorkflowKey, outputInfo);
	}


	public SubWorkflowKey getSubWorkflowKey() 
	{
		return subWorkflowKey;
	}


	public BackcheckEndControlInEmptyConnectionSource getInEmptyConnectionSource() 
	{
		return inEmptyConnectionSource;
	}


	public BackcheckEndControlConnectionTarget getConnectionTarget() 
	{
		return connectionTarget;
	}
	
	
	public EmptyBackcheckSubWorkflow createEmptyBackcheckSubWorkflow ()
	{
		// Each call builds a new EmptyBackcheckSubWorkflow with the bundle's key, and nothing is
		// cached.
		return new EmptyBackcheckSubWorkflow(subWorkflowKey);
	}
}
