/*
 * A checked exception carrying a reason message, thrown to veto a workbench exit.
 */
package com.zalvevio.api.free.workbench;

public class ExitVetoException extends Exception {
	
	public ExitVetoException(String reason)
	{
		super(reason);
	}
}
