/*
 * Abstract entry point to application-wide services: the process, exception-handler, license,
 * import, export and plugin managers and the user context, plus the steps that load and install
 * plugins. Two static factories pick an implementation by its fully qualified class name and build
 * it reflectively with its no-argument constructor, so that class must be on the class path at run
 * time. The class also holds public static fields that any code can read or change.
 */
package com.zalvevio.api.base.session;

import com.zalvevio.api.base.exception.ExceptionHandlerRegister;
import com.zalvevio.api.base.io.ExportPluginManager;
import com.zalvevio.api.base.io.ImportPluginManager;
import com.zalvevio.api.base.license.LicenseInvalidException;
import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.process.ProcessManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public abstract class ApplicationContext {
    
    public static boolean DEBUGMODE = false;
    
    public static long counter = 0L;
    
    public abstract ProcessManager getProcessManager();
    
    public abstract ExceptionHandlerRegister getExceptionHandlerRegister();
    
    public abstract void setupForData();
    
    public abstract void addLaunchObserver( LaunchObserver observer );
    
    public abstract LicenseManager getLicenseManager();

    public abstract void loadImportPlugins();

    public abstract void loadExportPlugins();

    public abstract void installClcObjectPlugins();


    public abstract void loadNonInteractiveCanvasRendererContexts();

    /**
     * Null until some code assigns it; the factories below do not use it.
     */
    public static ClassLoader PLUGIN_CLASS_LOADER = null;



    public static ApplicationContext createContext() throws ClassNotFoundException, IllegalAccessException, InstantiationException, LicenseInvalidException {
        // The one-argument Class.forName uses this class's own loader, and a
        // ClassNotFoundException goes straight to the caller.
        Class<?> type = Class.forName("com.zalvevio.baseimplementation.session.ApplicationContextImpl");
        try {
            ApplicationContext applicationContext = (ApplicationContext) type.getDeclaredConstructor().newInstance();
            return applicationContext;
        } catch (InvocationTargetException ite) {
            // A RuntimeException thrown inside the implementation's constructor is rethrown
            // unwrapped, so callers see the real exception type.
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                // Checked exceptions and Errors from the constructor stay wrapped in the
                // InvocationTargetException inside an IllegalStateException.
                throw new IllegalStateException("Instantiating " + type, ite);
            }
        } catch (NoSuchMethodException nsme) {
            // A missing no-argument constructor is reported as IllegalStateException instead of a
            // checked exception.
            throw new IllegalStateException("Instantiating " + type, nsme);
        }

    }

    public static ApplicationContext createWbContext() throws ClassNotFoundException, IllegalAccessException, InstantiationException, LicenseInvalidException {
        // Uses the same reflective steps and exception handling as createContext, but with a
        // different implementation class.
        Class<?> type = Class.forName("com.zalvevio.framework.session.ApplicationContextWbImpl");
        try {
            ApplicationContext applicationContext = (ApplicationContext) type.getDeclaredConstructor().newInstance();
            return applicationContext;
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                throw new IllegalStateException("Instantiating " + type, ite);
            }
        } catch (NoSuchMethodException nsme) {
            throw new IllegalStateException("Instantiating " + type, nsme);
        }

    }

    public abstract ImportPluginManager getImportPluginManager();

    public abstract ExportPluginManager getExportPluginManager();

    public abstract PersistenceModel createPersistenceModelFromDirectory(File directory);

    public abstract PluginManager getPluginManager();

    public abstract void setPluginManager(PluginManager manager);

    public abstract void createPluginRegistrants();

    public abstract UserContext getUserContext();

}
