/*
 * Checked exception thrown by the sub-workflow sanity checks, carrying only a message.
 */
package com.zalvevio.progene.base.workflow.control.sanitycheck;

public class SubWorkflowSanityCheckException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SubWorkflowSanityCheckException(String message)
	{
		super(message);
	}
}
