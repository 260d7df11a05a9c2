package com.zalvevio.api.base.plugin;

import com.zalvevio.api.base.exception.ExceptionHandler;
import com.zalvevio.api.base.framework.ClcPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each subclass of PluginRegistrant is used to perform an action each time a 
 * new PluginClassEntry has been discovered, typically at application start-up. 
 * To initiate the action, an instance of PluginRegistrant is registered 
 * with the PluginManager using the {@link PluginManager#addPluginRegistrant} method.  
 *
 */
public abstract class PluginRegistrant<T extends ClcPlugin> {
	/**
	 * Kept in registration order; installAllEntries installs in this order.
	 */
	private List<PluginClassEntry<T>> entryList = new ArrayList<PluginClassEntry<T>>();
	private Class<T> targetClass;

	/**
	 * Establishes a PluginEntry that gains access through the 
	 * {@link #installPlugin} method when a new PluginEntry matching 
	 * the specified target class has been discovered. 
	 */
	public PluginRegistrant(Class<T> theClass) {
		targetClass=theClass;
	}
	
	public String getTargetClassName() {
		return targetClass.getName();
	}

	/**
	 * Whether or not this registrant is targeting plugins of the given entry.
	 * @return <code>true</code> if the registrant is targeting the entry.
	 */
	public final boolean fits(PluginClassEntry<?> entry) {
		// Subtypes match as well, so one registrant receives every entry whose class implements or
		// extends the target type.
		return targetClass.isAssignableFrom(entry.getPluginClass());
	}

	/**
	 * Registers a new PluginClassEntry with this instance. The PluginRegistrant 
	 * will then be able to access the installPlugin method of this entry later 
	 * on. 
	 */
	public final void registerEntry(PluginClassEntry<T> entry) {
		// The following code block makes sure that all registered plugin
		// entries are unique by class name and replaces already existing
		// versions. And finally it also makes sure that definitions of dummy
		// plug-ins do not override plug-ins that have an implementation which
		// has been registered previously.
		final String entryName = entry.getPluginClass().getName();
		// Entries named NullClcAction never remove an existing entry; they are only appended after
		// it.
		if(!entryName.endsWith("NullClcAction")) {
			for(Iterator<PluginClassEntry<T>> it = entryList.iterator(); it.hasNext();) {
				if(it.next().getPluginClass().getName().equals(entryName)) {
					it.remove();
					// The loop keeps at most one entry per class name, so the first match is the
					// only one.
					break;
				}
			}
		}
		
		// A replacing entry goes to the end, so its install position follows its latest
		// registration.
		entryList.add(entry);
	}
	
	/**
	 * Perform the installation of all PluginEntries that has been registered
	 * with this instance through the {@link #registerEntry} method. Any exceptions
	 * thrown by the {@link #installPlugin} method will be reported by the specified 
	 * ExceptionHandler.
	 */
	public final void installAllEntries(ExceptionHandler logger) {
		for (PluginClassEntry<T> entry:entryList) {
			// Throwable, not Exception, so one broken plugin, even one failing with an Error, does
			// not stop the remaining entries.
			try {
				installPlugin(entry);
			} catch (Throwable t) {
				logger.handleException(new NotInstalledException(entry,t));
			}
		}
	}
	
	/**
	 * The method that subclasses must implement. The implementation must 
	 * create an instance of the plugin class (as obtained using the 
	 * {@link PluginClassEntry#getPluginClass} method) and do whatever should 
	 * happen with the plugin instance. 
	 */
	protected abstract void installPlugin(PluginClassEntry<T> entry) throws Exception;
	
}
