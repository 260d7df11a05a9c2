/*
 * Lazily loads a factory implementation by class name through reflection and keeps it as a static
 * singleton. If loading fails, the error is logged, null is returned, and the next call tries
 * again.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public abstract class InfoProviderFactoryFacade
{

	private static InfoProviderFactoryFacade instance = null;

	public static InfoProviderFactoryFacade getInstance()
	{
		if(instance == null)
		{
			try
			{
				Class<?> clazz = Class.forName("com.zalvevio.plugins.editors.graphics.sequence.info.InfoProviderFactoryImpl");
				instance = (InfoProviderFactoryFacade)clazz.getDeclaredConstructor().newInstance();
			}
			catch(ReflectiveOperationException e)
			{
				// instance stays null, so this call returns null.
				ClcLogger.Core.error("Problem instantiating 'com.zalvevio.plugins.editors.graphics.sequence.info.InfoProviderFactoryImpl'", e); //$NON-NLS-1$
			}
		}
		return instance;
	}

	public abstract InfoProvider createReadCountInfoProvider(WorkbenchManager workbenchManager);

}
