package com.zalvevio.progene.base.workflow.control.split;

/**
 * Strategy interface for assigning consecutive execution numbers
 * to workflow elements during splitting operations.
 *
 */
public interface ExecutionNumberSource 
{
	/**
	 * @return the next unused execution number.
	 */
	int nextNumber ();
}
