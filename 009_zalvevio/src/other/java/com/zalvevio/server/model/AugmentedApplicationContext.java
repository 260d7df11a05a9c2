/*
 * Wraps an existing ApplicationContext and forwards each call to it, except getUserContext, which
 * returns the UserContext given to the constructor. The result can be passed wherever an
 * ApplicationContext is expected while carrying a different user context. equals, hashCode and
 * toString are forwarded as well, so they are decided by the wrapped context.
 * getUnAugmentedApplicationContext hands the wrapped object back.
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
import com.zalvevio.api.base.session.Resources;
import com.zalvevio.api.base.session.UserContext;

import java.io.File;

public class AugmentedApplicationContext extends ApplicationContext {
    /**
     * Target of every forwarded call; it is set only in the constructor.
     */
    private ApplicationContext delegate;
    /**
     * Held only to be returned by getUserContext; no forwarded method reads it.
     */
    private UserContext userContext;

    public AugmentedApplicationContext(ApplicationContext applicationContext, UserContext userContext) {
        this.delegate = applicationContext;
        this.userContext = userContext;
    }

    public void addLaunchObserver(LaunchObserver launchObserver) {
        this.delegate.addLaunchObserver(launchObserver);
    }

    public PersistenceModel createPersistenceModelFromDirectory(File file) {
        return this.delegate.createPersistenceModelFromDirectory(file);
    }

    public void createPluginRegistrants() {
        this.delegate.createPluginRegistrants();
    }

    public void setupForData() {
        this.delegate.setupForData();
    }

    /**
     * Decided by the wrapped context's equals, so the extra user context plays no part in
     * equality; hashCode below is forwarded the same way, keeping the pair consistent.
     */
    public boolean equals(Object other) {
        return this.delegate.equals(other);
    }

    public ExceptionHandlerRegister getExceptionHandlerRegister() {
        return this.delegate.getExceptionHandlerRegister();
    }

    public ExportPluginManager getExportPluginManager() {
        return this.delegate.getExportPluginManager();
    }

    public ImportPluginManager getImportPluginManager() {
        return this.delegate.getImportPluginManager();
    }

    public LicenseManager getLicenseManager() {
        return this.delegate.getLicenseManager();
    }

    public PluginManager getPluginManager() {
        return this.delegate.getPluginManager();
    }

    public ProcessManager getProcessManager() {
        return this.delegate.getProcessManager();
    }

    /**
     * The one accessor not forwarded: it returns the user context from construction, not the
     * wrapped context's own.
     */
    public UserContext getUserContext() {
        return this.userContext;
    }

    public int hashCode() {
        return this.delegate.hashCode();
    }

    public void installClcObjectPlugins() {
        this.delegate.installClcObjectPlugins();
    }

    public void loadExportPlugins() {
        this.delegate.loadExportPlugins();
    }

    public void loadImportPlugins() {
        this.delegate.loadImportPlugins();
    }

    /**
     * Changes the wrapped context's plugin manager, which getPluginManager here then reads back
     * through the same object.
     */
    public void setPluginManager(PluginManager pluginManager) {
        this.delegate.setPluginManager(pluginManager);
    }

    public String toString() {
        return this.delegate.toString();
    }

    public Resources getResources() {
        return this.delegate.getResources();
    }


    /**
     * The returned object answers getUserContext from its own state, not with the user context
     * held by this wrapper.
     */
    public ApplicationContext getUnAugmentedApplicationContext(){
      return this.delegate;

    }

}
