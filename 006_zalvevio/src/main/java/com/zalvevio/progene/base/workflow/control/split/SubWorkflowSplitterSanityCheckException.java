/*
 * Wraps a sub-workflow sanity-check failure as a splitter exception, keeping it as cause.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.progene.base.workflow.control.sanitycheck.SubWorkflowSanityCheckException;

public class SubWorkflowSplitterSanityCheckException extends SubWorkflowSplitterException {
	
	/**
	 * Prepended to the cause's message; a cause message of "x" yields "Sanity check failed: x".
	 */
	public static final String SANITY_CHECK_FAILED_PREFIX = "Sanity check failed: ";
	
	private static final long serialVersionUID = 1L;

	public SubWorkflowSplitterSanityCheckException(SubWorkflowSanityCheckException cause) {
		super(SANITY_CHECK_FAILED_PREFIX + cause.getMessage(), cause);
	}

}
