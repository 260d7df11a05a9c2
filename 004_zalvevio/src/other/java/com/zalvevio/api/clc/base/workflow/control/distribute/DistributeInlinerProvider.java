/*
 * Loads the distribute inliner implementation by class name through the plugin class loader,
 * building a new instance on each call. If loading or construction fails, it logs the error only
 * the first time and returns the pass-through NullDistributeInliner.
 */
package com.zalvevio.api.clc.base.workflow.control.distribute;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class DistributeInlinerProvider
{

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, DistributeInlinerProvider.class);

	/**
	 * Set after the first failed load so that repeated failures on later calls are not logged
	 * again.
	 */
	private static boolean alreadyWarned = false;

	public static DistributeInliner getDistributeInliner()
	{
		final String className = "com.zalvevio.progene.base.workflow.control.distribute.DistributeInlinerImpl";
		final DistributeInliner instance;
		try
		{
			final Constructor<?> constructor = Class //
					.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER) //
					.getDeclaredConstructor();
			// Lets a non-public no-argument constructor be invoked.
			constructor.setAccessible(true);
			instance = (DistributeInliner) constructor.newInstance();
		}
		catch (final ReflectiveOperationException e)
		{
			if (!alreadyWarned)
			{
				LOGGER.error("Error instantiating " + className, e);
				alreadyWarned = true;
			}
			return NullDistributeInliner.NULL_INSTANCE;
		}
		return instance;
	}

}
