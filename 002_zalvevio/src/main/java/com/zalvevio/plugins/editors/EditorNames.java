/*
 * Holds the workflow editor's name as a constant, which identity returns unchanged.
 */
package com.zalvevio.plugins.editors;

public final class EditorNames
{
	private EditorNames()
	{
	}

	public static final String workflowEditor = identity("theWorkflowEditor");
	
	private static final String identity(final String name)
	{
		return name;
	}
}
