package com.zalvevio.progene.workflow;

import com.zalvevio.api.clc.workflow.util.WorkflowLockingFacade;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Created by name from {@link WorkflowLockingFacade}. Every action allows its parameters to be
 * locked in a workflow until locking is disabled for its name.
 */
public class WorkflowLockingFacadeImpl extends WorkflowLockingFacade {

	private final Set<String> lockingDisabled = ConcurrentHashMap.newKeySet();

	@Override
	public void disableLocking(String referenceName) {
		lockingDisabled.add(referenceName);
	}

	@Override
	public boolean allowsLocking(String referenceName) {
		return !lockingDisabled.contains(referenceName);
	}
}
