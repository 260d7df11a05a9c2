/*
 * Brings up the server process in one of two modes: a full server through startServer, or a grid
 * worker through startGridWorker. Both modes run the same early steps in the same order: enum
 * persistence delegates, startup logging, license settings, configuration from the servlet
 * context, the application and command manager, the log database, the grant manager and the
 * default exception handlers. After those steps, initializeServices loads plugins, persistence
 * models and the process service. The full server then adds deployment, node, file, notification
 * and scheduling managers, a pause checker thread and JMX beans, while the grid worker first
 * synchronizes its plugins. The static started flag turns any later start call in the same class
 * loader into a no-op.
 */
package com.zalvevio.server;

import com.zalvevio.api.base.exception.ExceptionHandlerRegister;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.base.util.AlreadyStoppedException;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.server.facade.impl.service.SoapHeaderHolder;
import com.zalvevio.base.UnwrappingExceptionHandler;
import com.zalvevio.base.util.ClcThreadFactorySingleton;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.license.LicenseServerConfiguration;
import com.zalvevio.baseimplementation.session.PauseChecker;
import com.zalvevio.client.thin.model.ClcUrlParsedType;
import com.zalvevio.client.thin.model.admin.ThinPluginClassification;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridType;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.KeyType;
import com.zalvevio.client.thin.model.command.clexe.types.ContextSubstitutes;
import com.zalvevio.client.thin.model.command.clexe.types.UserArgumentType;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementParameters;
import com.zalvevio.client.thin.model.exceptions.ModelCreationException;
import com.zalvevio.client.thin.model.log.DataBaseType;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.client.thin.model.log.SerializationPolicy;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.grid.GridWorkerPluginManager;
import com.zalvevio.server.log.LogFactory;
import com.zalvevio.server.managers.ClcFileCompressionManager;
import com.zalvevio.server.managers.GrantManager;
import com.zalvevio.server.managers.GridDeploymentManager;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.managers.ServerCommandManagerImpl;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;
import com.zalvevio.server.managers.monitoring.ExecutionMonitoring;
import com.zalvevio.server.managers.monitoring.JmxTools;
import com.zalvevio.server.managers.monitoring.ProcessMonitoring;
import com.zalvevio.server.managers.monitoring.SlaveNodeMonitorManager;
import com.zalvevio.server.managers.notification.NotificationManagerImpl;
import com.zalvevio.server.model.ServerAuthenticator;
import com.zalvevio.server.services.DefaultServerExceptionHandler;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.services.ServerPersistenceModelInitializer;
import com.sun.xml.ws.fault.SOAPFaultBuilder;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Optional;

import javax.servlet.ServletContext;

public final class ServerBootstrap {
    
    /**
     * Set only by startPauseChecker, which creates the thread once; it stays null if the thread
     * factory throws AlreadyStoppedException, so a later call tries again.
     */
    private static Thread pauseCheckerThread = null;
    /**
     * True until a start method runs to its end, and both start methods return at once while it is
     * false. An exception thrown partway through a start leaves it true, so a start can be
     * attempted again.
     */
    private static boolean started = true;
    
    private ServerBootstrap() {}
    
    /**
     * Steps run in dependency order: configuration is read from the servlet context before the
     * application is built, and exception handlers are registered before the services are created.
     * Several getInstance calls are made only so their singleton is created now.
     */
    public static void startServer(ServletContext servletContext) throws Exception {
        if (!started) return;

        ClcLogger.LifeCycle.info("Initializing CLC Server");
        
        // Only logs an error when SOAP fault stack traces are off; startup continues either way.
        checkSoapStackTrace();
        registerPersistenceDelegates();
        logStartupInfo();
        initializeLicense();
        ServerConfigurationHelper.initialize(servletContext);
        final ServerApplication app = new com.zalvevio.server.ServerApplication();
        ServerCommandManagerImpl.initialize(app);
        // Passed true here, whereas the grid worker passes false.
        LogFactory.initHsqldb(true);
        GrantManager.getInstance();
        
        final ExceptionHandlerRegister register = app.getExceptionHandlerRegister();
        register.registerHandler(Object.class, new DefaultServerExceptionHandler(servletContext));
        // UnwrappingExceptionHandler receives the register and the handler the register returns
        // for InvocationTargetException before this call replaces it, so this line must stay after
        // the Object.class registration above.
        register.registerHandler(InvocationTargetException.class, new UnwrappingExceptionHandler(register, register.getHandler(InvocationTargetException.class)));

        initializeServices(app, servletContext);
        // The instance is not kept; only its construction with the application is needed.
        new GridDeploymentManager(app); // Initializes the DeploymentManager
        SlaveNodeManagerImpl.getInstance(); // Initializes the SlaveNodeManager
        SafeFileManager.getInstance();
        NotificationManagerImpl.getInstance();
        ProcessService.getInstance().getChronManager(); // Starts the command queue and the scheduled commands
        // Creates and starts at most one checker thread per class loader.
        startPauseChecker();
        JmxTools.addMBeanToJMXMonitoring(ExecutionMonitoring.getInstance(), "ProcessExecution");
        JmxTools.addMBeanToJMXMonitoring(ProcessMonitoring.getInstance(), "CompletedProcesses");
        SlaveNodeMonitorManager.getInstance();
        // Cleared last, so only a start that completed every step blocks later calls.
        started = false;
    }
    
    /**
     * Prepares a grid worker with the same early steps as startServer, except that the SOAP check
     * is skipped and LogFactory.initHsqldb gets false. Plugins are synchronized with the list
     * deployed to the grid manager before services are initialized, so the services load the
     * synchronized plugin set.
     */
    public static void startGridWorker(ServletContext servletContext, List<ThinPluginDescriptor> pluginsDeployedToGridManager, AutoCloseable pluginDeployerThrottle) throws Exception {
        if (!started) return;
        
        registerPersistenceDelegates();
        logStartupInfo();
        initializeLicense();
        ServerConfigurationHelper.initialize(servletContext);
        final ServerApplication app = new com.zalvevio.server.ServerApplication();
        ServerCommandManagerImpl.initialize(app);
        LogFactory.initHsqldb(false);
        GrantManager.getInstance();
        final ExceptionHandlerRegister register = app.getExceptionHandlerRegister();
        register.registerHandler(Object.class, new DefaultServerExceptionHandler(servletContext));
        register.registerHandler(InvocationTargetException.class, new UnwrappingExceptionHandler(register, register.getHandler(InvocationTargetException.class)));
        final PluginManager pluginManager = app.getPluginManager();

        final GridWorkerPluginManager gridWorkerPluginManager = new GridWorkerPluginManager(pluginManager, pluginsDeployedToGridManager, pluginDeployerThrottle);
        // managePlugins is run once with false; a true result triggers a rescan of plugins and
        // resources and a second pass with true. If the second pass also returns true, the worker
        // logs a warning and the process exits with status 78, so services are never initialized
        // on an unsynchronized plugin set.
        if (gridWorkerPluginManager.managePlugins(ProcessService.getInstalledPlugins(pluginManager), false)) {
            pluginManager.scanPluginsAndResources();
            if (gridWorkerPluginManager.managePlugins(ProcessService.getInstalledPlugins(pluginManager), true)) {
                ClcLogger.getLogger(ServerLoggers.gridLogger, GridWorkerPluginManager.class).warn("Not all plugins were correctly synchronized to the grid worker");
                System.exit(78);
            }
        }
        // Reached only after synchronization has passed or was not needed.
        gridWorkerPluginManager.start();

        initializeServices(app, servletContext);
        started = false;
    }
    
    /**
     * Shared by both start modes. Registrants and developer classes are registered before any
     * plugin types load, and object plugins come before import, export and command plugins. A
     * ModelCreationException while mounting persistence models is only logged, so startup
     * continues without that mount. ModelService then gets the same authenticator and an index
     * server status retriever from that initializer.
     */
    private static void initializeServices(ServerApplication app, ServletContext servletContext) throws Exception {
        app.createPluginRegistrants();
        app.getPluginManager().registerDeveloperClasses();
        // Plugin jars are not registered when the product id is clcbioinformaticsdb.
        if (!ProgramInfo.getProductId().equals("clcbioinformaticsdb")) {
            app.getPluginManager().registerPluginJars();
        }
        // Adds the product id to the shared SOAP header holder under Product-Id.
        SoapHeaderHolder.getInstance().addHeader("Product-Id", ProgramInfo.getProductId());
        app.installClcObjectPlugins();
        app.loadImportPlugins();
        app.loadExportPlugins();
        app.loadCommandPlugins();
        ServerAuthenticator authenticator = new ServerAuthenticator();
        ServerPersistenceModelInitializer serverPersistenceModelInitializer = new ServerPersistenceModelInitializer(PersistenceModelManager.getInstance(), authenticator);
        serverPersistenceModelInitializer.init();
        try {
            serverPersistenceModelInitializer.initializeAndInsertPersistenceModels();
        } catch (ModelCreationException ex) {
            ClcLogger.LifeCycle.warn("Exception during mount of persistence", ex);
        }
        ModelService.initialize(app, authenticator, Optional.of(serverPersistenceModelInitializer.createIndexServerStatusRetriever()));
        ProcessService.getInstance(servletContext);
        ClcFileCompressionManager.getInstance();
        LazyReferenceCache.INSTANCE.printCacheInformation(false);
    }
    
    /**
     * Reads license settings from the local settings manager and hands them to the license center;
     * any failure propagates and aborts either start method.
     */
    private static void initializeLicense() throws PersistenceException, Exception {
        LicenseServerConfiguration settings = new LicenseServerConfiguration(PersistenceFactory.getLocalSettingsManager().getLicenseSettings());
        LmxCenter.getInstance().setLicensePreferences(settings);
    }
    
    private static void startPauseChecker() {
        if (pauseCheckerThread == null) {
            try {
                pauseCheckerThread = ClcThreadFactorySingleton.instance().createThread(
                        new PauseChecker(120000L, 60000L), "PauseCheckerThread");
                pauseCheckerThread.start();
            } catch (AlreadyStoppedException ex) {
            }
        }
    }
    
    private static void logStartupInfo() {
        ProgramInfo.logProgramInfo(ClcLogger.LifeCycle);
        Platform.logPlatformInfo(ClcLogger.LifeCycle);
    }
    
    private static void checkSoapStackTrace() {
        if (!SOAPFaultBuilder.captureStackTrace) {
            ClcLogger.LifeCycle.error("SOAPFaultBuilder.captureStackTrace=false. This must be enabled by the system property -Dcom.sun.xml.ws.fault.SOAPFaultBuilder.captureStackTrace=true");
        }
    }
    
    /**
     * Builds a throwaway XMLEncoder over an in-memory buffer and assigns one shared
     * EnumPersistenceDelegate to each listed enum type. The encoder is then closed and its output
     * buffer is discarded.
     */
    private static void registerPersistenceDelegates() {
        // register persistence delegates
        final XMLEncoder enc = new XMLEncoder(new ByteArrayOutputStream());
        final EnumPersistenceDelegate enumPD = new EnumPersistenceDelegate();
        enc.setPersistenceDelegate(DataBaseType.class, enumPD);
        enc.setPersistenceDelegate(SerializationPolicy.class, enumPD);
        enc.setPersistenceDelegate(ServerConfigurationModule.class, enumPD);
        enc.setPersistenceDelegate(ServerState.class, enumPD);
        enc.setPersistenceDelegate(ServerPluginManagementParameters.Operation.class, enumPD);
        enc.setPersistenceDelegate(UserArgumentType.class, enumPD);
        enc.setPersistenceDelegate(Operations.OperationsLogged.class, enumPD);
        enc.setPersistenceDelegate(ClcUrlParsedType.class, enumPD);
        enc.setPersistenceDelegate(GridType.class, enumPD);
        enc.setPersistenceDelegate(KeyType.class, enumPD);
        enc.setPersistenceDelegate(ContextSubstitutes.class, enumPD);
        enc.setPersistenceDelegate(ThinPluginClassification.class, enumPD);
        enc.close();
    }

    /**
     * Describes an enum constant to java.beans encoding as a call to its class's static valueOf
     * with the constant's name; for a GridType constant named X, instantiate yields
     * GridType.valueOf("X"). mutatesTo compares by identity because enum constants are singletons,
     * so two values match only when they are the same constant.
     */
    static class EnumPersistenceDelegate extends PersistenceDelegate {

        @Override
        protected boolean mutatesTo(Object oldVal, Object newVal) {
            return oldVal == newVal;
        }

        @Override
        protected Expression instantiate(Object oldInstance, Encoder out) {
            Enum<?> old = (Enum<?>) oldInstance;
            return new Expression(old,old.getClass(),"valueOf",new Object[] {old.name() });
        }
    }
}
