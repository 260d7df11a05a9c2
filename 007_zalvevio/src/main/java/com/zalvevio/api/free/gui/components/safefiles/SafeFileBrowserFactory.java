package com.zalvevio.api.free.gui.components.safefiles;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

/**
 * Factory class to facilitate initialization of the SafeFileBrowser.
 */
public final class SafeFileBrowserFactory
{

	private static final String SAFE_FILE_BROWSER_IMPL_FULL_NAME = "com.zalvevio.plugins.server.safefiles.SafeFileBrowserImpl";
	private static final String SINGLE_SAFE_FILE_BROWSER_IMPL_FULL_NAME = "com.zalvevio.plugins.server.safefiles.SingleSafeFileBrowserImpl";

	private SafeFileBrowserFactory()
	{

	}

	/**
	 * Create an instance of a safe file browser via the plugin classloader
	 *
	 * @return an instance or null if SAFE_FILE_BROWSER_IMPL_FULL_NAME is not a loadable class or if
	 * there was any other problem with retrieving an instance.
	 */
	public static SafeFileBrowser createSafeFileBrowser()
	{
		try
		{
			return (SafeFileBrowser) Class.forName(SAFE_FILE_BROWSER_IMPL_FULL_NAME, true, ApplicationContext.PLUGIN_CLASS_LOADER).newInstance();
		}
		catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
		{
			ClcLogger.Core.error("Problem initializing '" + SAFE_FILE_BROWSER_IMPL_FULL_NAME + "'", e);
			return null;
		}

	}

	public static SingleSafeFileBrowser createSingleSafeFileBrowser()
	{
		try
		{
			return (SingleSafeFileBrowser) Class.forName(SINGLE_SAFE_FILE_BROWSER_IMPL_FULL_NAME, true, ApplicationContext.PLUGIN_CLASS_LOADER).newInstance();
		}
		catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
		{
			ClcLogger.Core.error("Problem initializing '" + SINGLE_SAFE_FILE_BROWSER_IMPL_FULL_NAME + "'", e);
			return null;
		}
	}

	@Deprecated
	public static SafeFileBrowser getInstance()
	{
		return createSafeFileBrowser();
	}

	private static ClassLoader getContextClassLoader()
	{
		return Thread.currentThread().getContextClassLoader();
	}
}
