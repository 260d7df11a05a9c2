/*
 * Connection from an owned source to an original workflow output element; each construction runs a
 * ControlWorkflowAsserts check once the endpoints are passed up.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;

public class OutputFromSubWorkflowConnection extends SubWorkflowConnection<ConnectionSourceWithOwner, OriginalWorkflowOutputElement>
{
	public OutputFromSubWorkflowConnection(ConnectionSourceWithOwner from, OriginalWorkflowOutputElement to)
	{
		super(from, to);
		ControlWorkflowAsserts.assertOnlyOneOutputPerChannel();
	}
}
