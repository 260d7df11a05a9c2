package com.zalvevio.api.base.plugin;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.framework.PolicyDenialException;
import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.misc.TaskMonitor;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.ClcPluginProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The general interface for a plugin manager. Typically you want to call the
 * class {@link ApplicationContext#getPluginManager()}.
 *
 */
public abstract class PluginManager implements DownloadableManager {

	/**
	 * Platform path separator for subclasses that build plugin paths by hand.
	 */
	protected final static char fs = File.separatorChar;

	/**
	 * Register any custom plugins and classes that were registered by 
	 * developers using the property <i>developerClasses</i> or alternatively 
	 * the system-property <i>developerClasses</i>
	 *
	 */
	public abstract void registerDeveloperClasses();	
	
	/**
	 * Scans for and register plugin-jars found in the plugins directory 
	 * along with any other special installation locations
	 */
	public abstract List<Throwable> registerPluginJars();
	
	
	/**
	 * Provides the ClassLoader (if one exists)
	 */
	public static ClassLoader getClassLoader() {
		// Without a dedicated plugin loader, the loader of this class is used, so callers always
		// get the loader that sees the plugin API.
		if (ApplicationContext.PLUGIN_CLASS_LOADER==null)
			return PluginManager.class.getClassLoader();
		else
			return ApplicationContext.PLUGIN_CLASS_LOADER;
	}
	
	/**
	 * Retrieves the class with the specified name.
	 */
	public abstract Class<?> getClass(String name) throws ClassNotFoundException;
	
	/**
	 * Whether the plugin directory is writable.
	 */
	public abstract boolean isPluginDirectoryWritable();
	
	/**
	 * Installs the PluginBundle found in the zipfile.
	 */
	public abstract void installPluginFromFile(File destination,TaskMonitor monitor) throws Exception;
	
	/**
	 * Installs the PluginBundle found in the zipfile. The currently installed plugin package 
	 * is kept in a temporary directory.
	 */
	public abstract void installPluginFromFileRetainOld(File destination,TaskMonitor monitor) throws Exception;
	
	/**
	 * Uninstalls the plugin bundle belonging to a specific plugin. If the plugin is part of 
	 * a bundle consisting of multiple plugins. All of them get uninstalled.   
	 */
	public abstract void uninstallPlugin(String fullClassName,TaskMonitor monitor);
	
	/**
	 * If possible, enables the plugin package associated with the given fullClassName.
	 * If not the process info is updated with appropriate failures.
	 * @return <code>true</code> if the plugin pacakge could be enabled, otherwise <code>false</code>.
	 */
	public abstract boolean enablePlugin(String fullClassName,TaskMonitor monitor);
	
	/**
	 * If possible disables the plugin package associated with the given fullClassName.
	 * If not the process info is updated with appropriate failures.
	 * @return <code>true</code> if the plugin pacakge could be disabled, otherwise <code>false</code>.
	 */
	public abstract boolean disablePlugin(String fullClassName,TaskMonitor monitor);
	
	/**
	 * Gets a description of plugins available for download.
	 */
	public abstract List<Downloadable> getDownloadablePlugins() throws IOException,PolicyDenialException;
	
	/**
	 * List Plugins that are available for download. 
	 * @param allVersions if <code>false</code> only the latest versions of the plugins are listed.  
	 */
	public abstract List<Downloadable> getDownloadablePlugins(boolean allVersions) throws IOException,PolicyDenialException;
	
	/**
	 * Check the server whether new versions of certain plugins are available and consequently 
	 * registers these updates with the PluginManager (hence the return value). 
	 * @return true if the plugin download operation has succeed. 
	 */
	public abstract boolean checkForUpdates(TaskMonitor monitor);
	
	/**
	 * Scans the plugin-directory and updates the inventory of 
	 * plugins and plugin classes.
	 */
	public abstract void scanPluginsAndResources();

	/**
	 * Whether or not the plugin with the given name is installed
	 */
	public abstract boolean isPluginInstalled(String className);
	
	/**
	 * Provides a list of the currently installed plugins in the order of
	 * installation, that is, with the plugins installed first occurring first
	 * in the list.
	 * 
	 * The list is <b>not</b> sorted in alphabetical or other orders.
	 * 
	 * @return the list of installed plugin descriptors.
	 */
	public abstract List<InstallableDescriptor> getInstalledPlugins();
	
	/**
	 * Provides a list of the currently downloaded plugins in the order of
	 * installation, that is, with the plugins installed first occurring first
	 * in the list.
	 * 
	 * The list is <b>not</b> sorted in alphabetical or other orders.
	 * 
	 * @return the list of dynamically downloaded plugin descriptors.
	 */
	public abstract List<InstallableDescriptor> getDynamicPlugins();
	
	/**
	 * Gets a list of the names of the currently registered plugin-classes.
	 */
	public abstract List<String> getRegisteredDeveloperClasses();
	
	/**
	 * Returns the absolute path to the root of the plugin-bundle that 
	 * contains the given plugin-class. If no bundle is associated with the 
	 * plugin-class, <code>null</code> is returned.   
	 */
	public abstract String getPluginRootPath(String fullClassName);
	
	/**
	 * Access table of all combined plugins
	 */
	public abstract Map<String,InstallableDescriptor> getCombinedPlugins();
	
	/**
	 * Get exec path of plugin 
	 */
	public abstract String getPluginExecPath(String className);

	/** 
	 * Checks whether problems were observed during the scanning of the plugin-directory.  
	 */	
	public abstract boolean problemsObserved();

	/**
	 * Returns a list of the plugins that have available updates 
	 * @param allVersions if <code>true</code> downloadable plugins will be ignored
	 */
	public abstract List<Downloadable> getAvailableUpdates(boolean allVersions);
	
	/**
	 * Return a string representing the debug-status of this Manager, that is
	 * the directory-scanning result. Warnings are enclosed between '*'
	 */
	public abstract String getDebugString();

	/**
	 * Adds a plugin registrant, that is an association between a particular 
	 * kind of plugin and some action that should be performed each time a new 
	 * PluginClassEntry matching the plugin is registered. 
	 */
	public abstract void addPluginRegistrant(PluginRegistrant<?> reg);

	/**
	 * Prints the plugin inventory
	 */
	public abstract void printPluginInventory();

	/**
	 * Whether or not the given class was registered as a developer class
	 */
	public abstract boolean isPluginClassRegistered(String fullClassName);

	/**
	 * Get the plugins of a specific type registered with the plugin manager.
	 * 
	 * @param pluginType
	 *            full class name of the plugin type.
	 * @return plugin classes of a given type that is registered with the plugin
	 *         manager
	 */
	public abstract Collection<Class<ClcPlugin>> getRegisteredPlugins(
			String pluginType);
	
	/**
	 * Access CLC Plugin Provider
	 */
	public abstract ClcPluginProvider getClcPluginProvider();

	
	
}
