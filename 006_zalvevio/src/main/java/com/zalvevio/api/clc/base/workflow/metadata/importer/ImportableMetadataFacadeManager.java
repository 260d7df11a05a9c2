/*
 * Holds one facade implementation, created once by reflection through the plugin class loader when
 * this class initializes; a reflection failure is kept and reported on each later request instead
 * of failing class loading.
 */
package com.zalvevio.api.clc.base.workflow.metadata.importer;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

public class ImportableMetadataFacadeManager
{
	private static ImportableMetadataFacade instance;
	private static ReflectiveOperationException exception;
	
	static
	{
		final String className = "com.zalvevio.progene.base.workflow.metadata.importer.ImportableMetadataFacadeImpl";
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends ImportableMetadataFacade> clazz = (Class<? extends ImportableMetadataFacade>) Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<? extends ImportableMetadataFacade> constructor = clazz.getDeclaredConstructor();
			// Lets a non-public no-argument constructor be used.
			constructor.setAccessible(true);
			instance = constructor.newInstance();
		}
		catch (final ReflectiveOperationException reflectiveOperationException)
		{
			exception = reflectiveOperationException;
		}
	}
	
	public static ImportableMetadataFacade getInstance()
	{
		// Each call rethrows the stored failure wrapped in IllegalStateException, so a failed load
		// never hands out a null facade.
		if (exception != null)
			throw new IllegalStateException("Failed to instantiate facade", exception);
		return instance;
	}
}
