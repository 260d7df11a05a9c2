/*
 * Records the outcome of a configuration step. The only way to build one is through three
 * factories, which give (false, false), (true, false) or (true, true). So a set locking flag
 * always comes with a set parameter flag, and successful() needs both flags.
 */
package com.zalvevio.api.progene.workflow;

public final class WorkflowConfigurationResult
{
	private boolean parameterSet;

	private boolean lockingInfoSet;

	private WorkflowConfigurationResult(boolean parameterSet, boolean lockingInfoSet)
	{
		this.parameterSet = parameterSet;
		this.lockingInfoSet = lockingInfoSet;
	}

	public static WorkflowConfigurationResult parametersFailed()
	{
		return new WorkflowConfigurationResult(false, false);
	}

	public static WorkflowConfigurationResult lockingFailed()
	{
		return new WorkflowConfigurationResult(true, false);
	}

	public static WorkflowConfigurationResult success()
	{
		return new WorkflowConfigurationResult(true, true);
	}

	public boolean isLockingInfoSet()
	{
		return lockingInfoSet;
	}

	public boolean isParameterSet()
	{
		return parameterSet;
	}

	public boolean successful()
	{
		return lockingInfoSet && parameterSet;
	}
}
