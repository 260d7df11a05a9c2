/*
 * Base for algo actions that may run remotely. On initialisation each action registers itself once
 * with the remote execution manager and maps its action key to its algo's key. Actions whose algo
 * is an import algo are also kept in a shared map keyed by class key, which callers read as a
 * snapshot list.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.free.actions.publickeys.ActionToCommandTranslationMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RemoteAlgoAction extends AlgoAction
{
	private static final long serialVersionUID = 1L;
	private static final Map<String, AlgoAction> REMOTE_IMPORT_ALGO_ACTIONS = new HashMap<String, AlgoAction>();
	private static final Class<?> IMPORT_ALGO_CLASS;
	
	static
	{
		try
		{
			// The import algo type is looked up by name when the class loads; if it is absent, the
			// RuntimeException stops class initialisation.
			IMPORT_ALGO_CLASS = Class.forName("com.zalvevio.api.clc.base.algo.ImportAlgo");
		}
		catch(ClassNotFoundException e)
		{
			throw new RuntimeException("Internal error. ImportAlgo interface missing.");
		}
	}
	
	@Override
	protected void initInner()
	{
		super.initInner();		
		
		// Registration is skipped if this action key is already known to the manager, so repeated
		// initInner calls register only once.
		if(!enforceLocalExecution() && RemoteAlgoExecutionEnvironmentFactoryManager.getRegisteredInfoForRemoteExecution(this.getClassKey()) == null)
		{
			Algo algo = createAlgo();
			ActionToCommandTranslationMap.registerCommandIDforAction(this.getClassKey(), algo.getClassKey());
			// The algo's version is passed as the client-server compatibility version, and binary
			// upload is not required.
			RemoteAlgoExecutionEnvironmentFactoryManager.registerForRemoteExecution(this.getClassKey(), algo.getVersion(), getStepProvider());
			// Uses the runtime class of the created algo, so subclasses of the import type count
			// as well.
			if(IMPORT_ALGO_CLASS.isAssignableFrom(algo.getClass()))
			{
				registerImportAction(this);
			}
		}
	}
	
	protected AlgoExecutionEnvironment.StepProvider getStepProvider()
	{
		return null;
	}
	
	protected boolean enforceLocalExecution()
	{
		return false;
	}
	
	public static List<AlgoAction> getImportAlgoActions()
	{
		synchronized(REMOTE_IMPORT_ALGO_ACTIONS)
		{
			// Returns a copy made under the lock, so callers can iterate it while registrations
			// continue.
			return new ArrayList<AlgoAction>(REMOTE_IMPORT_ALGO_ACTIONS.values());
		}
	}
	
	private static void registerImportAction(AlgoAction algoAction)
	{
		synchronized(REMOTE_IMPORT_ALGO_ACTIONS)
		{
			REMOTE_IMPORT_ALGO_ACTIONS.put(algoAction.getClassKey(), algoAction);
		}
	}
}
