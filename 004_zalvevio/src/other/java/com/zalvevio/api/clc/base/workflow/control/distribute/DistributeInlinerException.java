/*
 * Checked exception, built from a message only, thrown by DistributeInliner.eliminateDistributes.
 */
package com.zalvevio.api.clc.base.workflow.control.distribute;

public class DistributeInlinerException extends Exception
{

	private static final long serialVersionUID = 1L;

	public DistributeInlinerException(final String message)
	{
		super(message);
	}

}
