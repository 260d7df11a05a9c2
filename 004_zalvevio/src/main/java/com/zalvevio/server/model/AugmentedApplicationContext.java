/*
 * Decorates an existing application context so it reports a different user context: every
 * overridden method forwards to the wrapped context except getUserContext, which returns the user
 * context given at construction. Both values are set once in the constructor and this class never
 * replaces them, and getUnAugmentedApplicationContext hands back the wrapped object for callers
 * that need it without the substitution.
 */
package com.zalvevio.server.model;

import com.zalvevio.api.base.exception.ExceptionHandlerRegister;
import com.zalvevio.api.base.io.ExportPluginManager;
import com.zalvevio.api.base.io.ImportPluginManager;
import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.process.ProcessManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.LaunchObserver;
import com.zalvevio.api.base.session.UserContext;

import java.io.File;

/**
 * Class to augment application context with a user context
 */
public class AugmentedApplicationContext extends ApplicationContext {

	/** The application context to decorate */
	private ApplicationContext applicationContext;

	/** USer context decorated */
	private UserContext userContext;

	/**
	 * Default builder
	 * 
	 * @param applicationContext
	 * @param userContext
	 */
	public AugmentedApplicationContext(ApplicationContext applicationContext, UserContext userContext) {
		// Neither argument is checked; with a null wrapped context every forwarding method throws
		// NullPointerException on first use.
		this.applicationContext = applicationContext;
		this.userContext = userContext;

	}

	/** @see ApplicationContext#addLaunchObserver(LaunchObserver) */
	@Override
	public void addLaunchObserver(LaunchObserver o) {
		applicationContext.addLaunchObserver(o);
	}

	/** @see ApplicationContext#createPersistenceModelFromDirectory(File) */
	@Override
	public PersistenceModel createPersistenceModelFromDirectory(File directory) {
		return applicationContext.createPersistenceModelFromDirectory(directory);
	}

	/** @see ApplicationContext#createPluginRegistrants() */
	@Override
	public void createPluginRegistrants() {
		applicationContext.createPluginRegistrants();
	}

	/** @see ApplicationContext#setupForData() */
	@Override
	public void setupForData() {
		applicationContext.setupForData();
	}

	/** @see ApplicationContext#equals(Object) */
	@Override
	public boolean equals(Object obj) {
		// Equality and hashing are both taken from the wrapped context, so the decorator hashes
		// like the object it wraps; the user context plays no part in either, and the result
		// follows the wrapped context's own rules when given this decorator or another object.
		return applicationContext.equals(obj);
	}

	/** @see ApplicationContext#getExceptionHandlerRegister() */
	@Override
	public ExceptionHandlerRegister getExceptionHandlerRegister() {
		return applicationContext.getExceptionHandlerRegister();
	}

	/** @see ApplicationContext#getExportPluginManager() */
	@Override
	public ExportPluginManager getExportPluginManager() {
		return applicationContext.getExportPluginManager();
	}

	/** @see ApplicationContext#getImportPluginManager() */
	@Override
	public ImportPluginManager getImportPluginManager() {
		return applicationContext.getImportPluginManager();
	}

	/** @see ApplicationContext#getLicenseManager() */
	@Override
	public LicenseManager getLicenseManager() {
		return applicationContext.getLicenseManager();
	}

	/** @see ApplicationContext#getPluginManager() */
	@Override
	public PluginManager getPluginManager() {
		return applicationContext.getPluginManager();
	}

	/** @see ApplicationContext#getProcessManager() */
	@Override
	public ProcessManager getProcessManager() {
		return applicationContext.getProcessManager();
	}

	/** @return the decorated userContext */
	@Override
	public UserContext getUserContext() {
		// The one value not taken from the wrapped context; the wrapped context's own user context
		// is never consulted here.
		return userContext;
	}

	/** @see ApplicationContext#hashCode() */
	@Override
	public int hashCode() {
		return applicationContext.hashCode();
	}

	/** @see ApplicationContext#installClcObjectPlugins() */
	@Override
	public void installClcObjectPlugins() {
		applicationContext.installClcObjectPlugins();
	}

	/** @see ApplicationContext#loadNonInteractiveCanvasRendererContexts() */
	@Override
	public void loadNonInteractiveCanvasRendererContexts() {
		applicationContext.loadNonInteractiveCanvasRendererContexts();
	}

	/** @see ApplicationContext#loadExportPlugins() */
	@Override
	public void loadExportPlugins() {
		applicationContext.loadExportPlugins();
	}

	/** @see ApplicationContext#loadImportPlugins() */
	@Override
	public void loadImportPlugins() {
		applicationContext.loadImportPlugins();
	}

	/** @see ApplicationContext#setPluginManager(PluginManager) */
	@Override
	public void setPluginManager(PluginManager pluginManager) {
		// Setting the plugin manager changes the wrapped context itself, so every other holder of
		// that context sees the new manager too.
		applicationContext.setPluginManager(pluginManager);
	}

	/** @see ApplicationContext#toString() */
	@Override
	public String toString() {
		// The string is the wrapped context's own, so logs give no sign that a different user
		// context is in place.
		return applicationContext.toString();
	}

	/**
	 * Allows access to the UnAugmentedApplicationContext
	 */
	public ApplicationContext getUnAugmentedApplicationContext() {
		// Returns the same wrapped instance, not a copy, so changes made through it are also seen
		// through this decorator.
		return this.applicationContext;
	}

}
