/*
 * Provides one process-wide WorkflowCreateFacade. The static initializer loads a fixed
 * implementation class through the plugin class loader and calls its no-argument constructor, even
 * if that constructor is not public. If reflection fails, the error is logged and the null facade
 * is used instead, so getInstance never returns null but later calls may throw.
 */
package com.zalvevio.api.clc.base.workflow.create;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class WorkflowCreateFacadeManager
{

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowCreateFacadeManager.class);

	private static WorkflowCreateFacade instance;

	static
	{
		String workflowCreateFacadeImpl = "com.zalvevio.progene.base.workflow.channel.create.WorkflowCreateFacadeImpl";
		try
		{
			Class<?> implClass = Class.forName(workflowCreateFacadeImpl, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<?> constructor = implClass.getDeclaredConstructor();
			// Lets the constructor run even when it is not public.
			constructor.setAccessible(true);
			instance = (WorkflowCreateFacade) constructor.newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			LOGGER.error("Error instantiating " + workflowCreateFacadeImpl, e);
			instance = NullWorkflowCreateFacade.NULL_INSTANCE;
		}
	}

	public static WorkflowCreateFacade getInstance()
	{
		return instance;
	}
}
