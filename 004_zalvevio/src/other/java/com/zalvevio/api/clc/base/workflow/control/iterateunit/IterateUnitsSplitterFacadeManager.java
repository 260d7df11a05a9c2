/*
 * Holds one process-wide splitter facade, created once during class initialization by loading the
 * named implementation class through the plugin class loader. On a reflective failure it logs the
 * error and installs NullIterateUnitsSplitterFacade, so getInstance returns the fallback instead
 * of null.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class IterateUnitsSplitterFacadeManager
{
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, IterateUnitsSplitterFacadeManager.class);

	private static IterateUnitsSplitterFacade instance;

	static
	{
		final String className = "com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitsSplitterFacadeImpl";
		try
		{
			final Constructor<?> constructor = Class //
					.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER) //
					.getDeclaredConstructor();
			constructor.setAccessible(true);
			instance = (IterateUnitsSplitterFacade) constructor.newInstance();
		}
		catch (final ReflectiveOperationException e)
		{
			LOGGER.error("Error instantiating " + className, e);
			instance = NullIterateUnitsSplitterFacade.NULL_INSTANCE;
		}
	}

	public static IterateUnitsSplitterFacade getInstance()
	{
		return instance;
	}

}
