/*
 * Three modes split into runtime (EXECUTE alone) and configuration (both EDIT variants); both
 * static checks return false for null.
 */
package com.zalvevio.api.progene.workflow;

public enum WorkflowConfigurationMode
{
	EXECUTE,
	EDIT,
	EDIT_NO_WORKFLOW_ROLE;

	public static boolean isRuntime(WorkflowConfigurationMode mode)
	{
		return EXECUTE == mode;
	}

	public static boolean isConfiguration(WorkflowConfigurationMode mode)
	{
		return (EDIT == mode) || (EDIT_NO_WORKFLOW_ROLE == mode);
	}
}
