/*
 * Loads, caches, saves and hands out the server's per-module configurations, kept as XML files
 * under a server home folder. On first access, loadAllConfigurations reads every module's file
 * into a static map, converting earlier-format files, falling back to defaults and switching on
 * maintenance mode when a file is corrupt or cannot be saved. setServerConfiguration compares the
 * new value with the stored one, lets listeners veto it, then updates the map, writes the file and
 * logs the change. Passwords are scrambled with XorCoder only while encoding and restored
 * afterwards, and are blanked in copies meant for logs or clients. The home folder is resolved
 * once, so initialize and any runtime override must come before the first file access.
 */
package com.zalvevio.server.configuration;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.PropertyTools;
import com.zalvevio.api.clientserver.services.serialization.BeanCloner;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.AuthenticationConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.LdapConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.notification.NotificationChannelConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.notification.NotificationConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.SqlPersistenceModelConf;
import com.zalvevio.client.thin.model.exceptions.NotAServerConfigurationException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.client.thin.model.notification.NotificationParameter;
import com.zalvevio.client.thin.model.notification.admin.AdminNotificationConfiguration;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.log.LogFactory;
import com.zalvevio.server.managers.WorkflowConfigurationHasher;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.MaintenanceModeHelper;
import com.zalvevio.sql_db_api.SqlDriver;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

import org.slf4j.Logger;

/**
 * Nearly all state is static; the single instance from getHelper exists only so callers can
 * register listeners and observer owners through instance methods.
 */
public class ServerConfigurationHelper {

    /**
     * Suffix appended to a module's file name when backupUnreadableConfiguration moves an
     * undecodable file aside, so a file named N becomes N.err in the same folder.
     */
    public static final String SERVER_CONF_ERR_EXTENSION = ".err";

    public static final String GRID_UPDATE_INTERVAL_KEY = "com.zalvevio.server.configuration.grid.updateInterval";

    public static final String GRID_RETRY_COUNT_KEY = "com.zalvevio.server.configuration.grid.retryCount";


    public static final String GRID_RETRY_SLEEP_KEY = "com.zalvevio.server.configuration.grid.retrySleep";

    public static final String GRID_KILL_TIMEOUT_KEY = "com.zalvevio.server.configuration.grid.killTimeout";

    public static final String GRID_AGENT_VM_OPTIONS_KEY = "com.zalvevio.server.configuration.gridAgent.vmOptions";

    public static final String GRID_GROUPED_POLLING = "com.zalvevio.server.configuration.grid.groupedPolling";

    public static final String GRID_PRESERVE_WORKFLOW_ORDER = "com.zalvevio.server.configuration.grid.preserveWorkflowOrder";

    /**
     * Created lazily by getHelper under double-checked locking; volatile so another thread never
     * sees a half-built instance.
     */
    private static volatile ServerConfigurationHelper serverConfigurationHelper;

    /**
     * Wrapped with Collections.synchronizedList on creation; notifyConfigurationChange iterates a
     * copy, so listeners added or removed during a callback do not disturb the loop.
     */
    private static volatile List<ServerConfigurationChangeListener> listeners;

    /**
     * One owner per module, notified before all other listeners; setObserverOwner for the same
     * module replaces the earlier owner.
     */
    private static volatile Map<ServerConfigurationModule, ServerConfigurationChangeListener> observerOwners;

    /**
     * Contents of settings/path.properties under the working directory, read at most once by
     * loadPathProperties.
     */
    private static volatile Properties pathProperties;

    private static final Logger logger = ClcLogger.getLogger(ServerLoggers.serverLogger,
            ServerConfigurationHelper.class);
    /**
     * Filled by loadAllConfigurations on the first getServerConfiguration call and stays null
     * until then; setServerConfiguration writes accepted changes straight into it.
     */
    private static Map<ServerConfigurationModule, ServerConfiguration> configurationsByModule;
    /**
     * Set through initialize; used to resolve WEB-INF as the home folder when no override path is
     * configured.
     */
    private static ServletContext servletContext;
    /**
     * Cache server home path to use for all configuration files setup in the server startup
     */
    private static String cachedServerHomePath;
    /**
     * Runtime override of the server home path. If set, it takes precedence over the path properties file.
     */
    private static String serverHomePathOverride;
    /**
     * Modules whose configurations are logged without masking; filled by loadAllConfigurations, so
     * logConfigurationChange depends on that having run first.
     */
    private static Set<ServerConfigurationModule> workflowModules;

    /**
     * Private so that getHelper is the only way to obtain an instance.
     */
    private ServerConfigurationHelper() {
    }

    private static void setServletContext(ServletContext servletContext) {
        ServerConfigurationHelper.servletContext = servletContext;
    }

    /**
     * Adds to the shared static list; the same listener can be added twice and would then be
     * called twice.
     */
    public void addListener(ServerConfigurationChangeListener listener) {
        ServerConfigurationHelper.getListeners().add(listener);
    }

    /**
     * Returns true only if the listener was registered; removes one occurrence.
     */
    public boolean removeListener(ServerConfigurationChangeListener listener) {
        return ServerConfigurationHelper.getListeners().remove(listener);
    }

    /**
     * Double-checked lazy creation; the lock is taken only while the list is still null.
     */
    private static List<ServerConfigurationChangeListener> getListeners() {
        if (listeners == null) {
            synchronized (ServerConfigurationHelper.class) {
                if (listeners == null) {
                    listeners = Collections.synchronizedList(new ArrayList<ServerConfigurationChangeListener>());

                }

            }
        }
        return listeners;
    }

    /**
     * Same lazy pattern as getListeners; the map itself is a plain HashMap with no synchronization
     * of its own.
     */
    private static Map<ServerConfigurationModule, ServerConfigurationChangeListener> getObserverOwners() {
        if (observerOwners == null) {
            synchronized (ServerConfigurationHelper.class) {
                if (observerOwners == null) {
                    observerOwners = new HashMap<ServerConfigurationModule, ServerConfigurationChangeListener>();
                }
            }
        }
        return observerOwners;
    }

    /**
     * Runs the module owner first; if the owner throws, only the owner gets
     * serverConfigurationChangeFailed and the others are never called. Then every other listener
     * whose module of interest matches is called in registration order, stopping at the first
     * failure, after which every listener already called, including the owner and the failing one,
     * gets the failure callback before the exception is rethrown. Example: owner O and listeners
     * A, B, C; B throws, so O, A and B get the failure callback and C is never called.
     */
    private static void notifyConfigurationChange(ServerConfiguration oldConfiguration,
            ServerConfiguration newConfiguration, CLCServerApplicationSession session) throws ServiceException {

        ArrayList<ServerConfigurationChangeListener> copyList =
                new ArrayList<ServerConfigurationChangeListener>(getListeners());
        ArrayList<ServerConfigurationChangeListener> doneList = new ArrayList<ServerConfigurationChangeListener>();
        // The owner is looked up by the new configuration's module type, so an owner only ever
        // sees changes to its own module.
        ServerConfigurationChangeListener owner = getObserverOwners().get(newConfiguration.getModuleType());
        if (owner != null) {
            try {
                owner.serverConfigurationChange(oldConfiguration, newConfiguration, session);
                // Taken out of the copy so an owner that is also registered as an ordinary
                // listener is not called a second time in the loop below.
                copyList.remove(owner);
                doneList.add(owner);
            } catch (ServiceException e) {
                owner.serverConfigurationChangeFailed(oldConfiguration, newConfiguration, session);
                throw e;
            }
        }

        ServiceException exception = null;
        for (ServerConfigurationChangeListener scl : copyList) {
            if (scl.getCallBackModuleOfInterest().equals(newConfiguration.getModuleType())) {
                try {
                    scl.serverConfigurationChange(oldConfiguration, newConfiguration, session);
                    doneList.add(scl);
                } catch (ServiceException e) {
                    exception = e;
                    // The failing listener joins doneList as well, so it too is told the change
                    // failed and can undo any partial work.
                    doneList.add(scl);
                    break;
                }
            }
        }
        // Callbacks have to have had a chance to call serverConfigurationChangeFailed.
        // To do this we have to break from the above loop before exiting
        if (exception != null) {
            for (ServerConfigurationChangeListener scl : doneList) {
                try {
                    scl.serverConfigurationChangeFailed(oldConfiguration, newConfiguration, session);
                } catch (Exception ex) {
                    // A failure in one rollback callback is printed and does not stop the others
                    // from being called.
                    ex.printStackTrace();
                }
            }
        }

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Double-checked creation of the single instance; the volatile field makes the unlocked first
     * check valid.
     */
    public static ServerConfigurationHelper getHelper() {
        if (serverConfigurationHelper == null) {
            synchronized (ServerConfigurationHelper.class) {
                if (serverConfigurationHelper == null) {
                    serverConfigurationHelper = new ServerConfigurationHelper();
                }
            }
        }
        return serverConfigurationHelper;
    }

    /**
     * Returns null for a null input and returns the input untouched when it equals what is stored,
     * so nothing is notified, saved or logged. Otherwise listeners run first; a veto propagates as
     * ServiceException before the map or the file change. Any other exception is wrapped in a
     * ServiceException.
     */
    public static ServerConfiguration setServerConfiguration(ServerConfiguration newConfiguration,
            CLCServerApplicationSession session) throws ServiceException {

        if (newConfiguration == null) {
            logger.warn("Tried to write a null configuration");
            return null;
        }

        // Do not change the config if it is not changed
        try {

            // The old value is read from the module's file rather than from the map; this may
            // convert an earlier-format file on the way and yields null when no file exists.
            ServerConfiguration oldConfiguration =
                    ServerConfigurationHelper.readModuleConfiguration(newConfiguration.getModuleType());
            if (newConfiguration.equals(oldConfiguration)) {
                return newConfiguration;
            }
            // Notification comes before the map update and the save so that a vetoing listener
            // leaves both the cache and the file as they were.
            notifyConfigurationChange(oldConfiguration, newConfiguration, session);
            configurationsByModule.put(newConfiguration.getModuleType(), newConfiguration);
            saveConfiguration(newConfiguration);

            // Logging happens only after the save succeeded, so a failed write leaves no log
            // entry.
            logConfigurationChange(oldConfiguration, newConfiguration, session);

        } catch (ServiceException e) {
            // Rethrown as is so a listener's own ServiceException reaches the caller unwrapped,
            // while the next catch wraps everything else.
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        return newConfiguration;

    }

    /**
     * Passes old and new values plus the session's last client IP address, username and last HTTP
     * session id to the operation log.
     */
    private static void logConfigurationChange(ServerConfiguration oldConfiguration,
            ServerConfiguration newConfiguration, CLCServerApplicationSession session) {
        ServerConfiguration oldLog;
        ServerConfiguration newLog;
        // workflow configurations are logged as they are, all others with their passwords masked
        Set<ServerConfigurationModule> logModules = workflowModules;
        // Workflow, direct command and template command modules are logged as they are; every
        // other module is logged from masked copies.
        if (logModules.contains(newConfiguration.getModuleType())) {
            oldLog = oldConfiguration;
            newLog = newConfiguration;
        } else {
            // Copies are masked so the configurations in use keep their real passwords.
            oldLog = cloneMasked(oldConfiguration);
            newLog = cloneMasked(newConfiguration);
        }
        LogFactory.entering(ServerConfigurationHelper.class.getName(),
                Operations.OperationsLogged.setServerConfiguration, session.getLastClientIpAddress(),
                session.getUsername(), session.getLastHttpSessionId(), oldLog, newLog);
    }

    /**
     * Create as copy of the incoming config where passwords have been censored out.
     */
    private static ServerConfiguration cloneMasked(ServerConfiguration oldConfiguration) {
        // The bean clone is made first so that blanking passwords cannot touch the caller's
        // object; maskPasswords is called with doObscure true, which empties the passwords.
        ServerConfiguration oldLog;
        oldLog = BeanCloner.beanClone(oldConfiguration, BaseImplementationProvider.getCloneContext());
        ServerConfigurationHelper.maskPasswords(oldLog, true);
        return oldLog;
    }

    /**
     * The first call loads every module; later calls are answered from the map without rereading
     * any file.
     */
    public static ServerConfiguration getServerConfiguration(ServerConfigurationModule module) throws ServiceException {
        if (configurationsByModule == null) {
            loadAllConfigurations();
        }

        ServerConfiguration conf = configurationsByModule.get(module);
        return conf;
    }

    /**
     * Reads the module's file again instead of using the cached map, then writes it as XML; any
     * failure is printed and wrapped in a ServiceException.
     */
    public static void getServerConfiguration(ServerConfigurationModule module, OutputStream out, boolean maskPasswords)
            throws ServiceException {
        try {
            sendServerConfigurationToStream(readModuleConfiguration(module), out, maskPasswords);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServiceException(e);
        }
    }

    /**
     * Works on the passed object itself, with no copy: with maskPassword true its passwords are
     * blanked before it is written.
     */
    public static void sendServerConfigurationToStream(ServerConfiguration conf, OutputStream out, boolean maskPassword)
            throws ServiceException {

        if (maskPassword) {
            ServerConfigurationHelper.maskPasswords(conf, true);
        }
        // writeConfiguration scrambles whatever passwords remain while encoding and restores them
        // afterwards.
        writeConfiguration(conf, out);
    }

    /**
     * Builds the workflow module set first, then loads every module in enum order; the first
     * failure is wrapped in a ServiceException and stops the loop.
     */
    private static void loadAllConfigurations() throws ServiceException {
        WorkflowConfigurationHasher configurationHasher = new WorkflowConfigurationHasher();
        // the direct and template command modules are treated like the workflow modules
        workflowModules = new HashSet<ServerConfigurationModule>(configurationHasher.getWorkflowConfigurationModules());

        workflowModules.add(ServerConfigurationModule.SUBSYSTEM_DIRECT_COMMAND);
        workflowModules.add(ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND);

        configurationsByModule = new HashMap<ServerConfigurationModule, ServerConfiguration>();

        for (int i = 0; i < ServerConfigurationModule.values().length; i++) {
            try {
                configurationsByModule.put(ServerConfigurationModule.values()[i],
                        loadConfiguration(ServerConfigurationModule.values()[i]));
            } catch (Exception exc) {
                throw new ServiceException(exc);
            }
        }
    }

    /**
     * Reads the module's file; an undecodable file is moved aside and maintenance mode is switched
     * on. When nothing usable was read, a default is built and saved, and a failed save also
     * switches on maintenance mode but the default is still returned. The result then passes
     * through the licensed node limit.
     */
    private static ServerConfiguration
            loadConfiguration(ServerConfigurationModule module) throws ServiceException, Exception {

        ServerConfiguration toReturn = null;

        try {
            toReturn = readModuleConfiguration(module);
        } catch (UnreadableConfigurationException uce) {
            // The corrupt file is moved before saveConfiguration writes the default to the same
            // path, so its content survives for inspection.
            backupUnreadableConfiguration(module, uce);
            enableMaintenanceMode("Server initialization error: Corrupt server configuration file. "
                    + "One or more configuration files could not be interpreted, including '"
                    + module.getConfigurationTypeDescription()
                    + "'. The server is currently using default configuration values. "
                    + "It is advised to check the server error log and correct the problem before using the server.");
        }

        // Null covers both a missing file and a corrupt one.
        if (toReturn == null) {
            toReturn = createDefaultConfiguration(module);
            try {
                saveConfiguration(toReturn);
            } catch (Exception ioe) {
                enableMaintenanceMode("Server initialization error: Unable to save server configuration file. "
                        + "One or more configuration files could not be saved, including '"
                        + module.getConfigurationTypeDescription()
                        + "'. The server is currently using default configuration values. "
                        + "It is advised to check the server error log and correct the problem before using the server.");
            }
        }

        // May trim the node list of a job node configuration and save it again.
        enforceLicensedNodeLimit(toReturn);

        return toReturn;
    }

    /**
     * Move an unreadable server configuration to the same folder with {@value #SERVER_CONF_ERR_EXTENSION} extension.
     *
     * @param uce the exception raised while reading the configuration
     */
    private static void backupUnreadableConfiguration(ServerConfigurationModule module,
            UnreadableConfigurationException uce) {
        // Every failure here is logged rather than thrown, so startup goes on with defaults either
        // way.
        try {
            String configurationTypeFileName = module.getConfigurationTypeFileName();
            String filePath = getConfigurationFilePath(configurationTypeFileName);
            File origFile = new File(filePath);
            File errFile = new File(origFile.getParent(), configurationTypeFileName + SERVER_CONF_ERR_EXTENSION);

            // REPLACE_EXISTING lets a newer corrupt file overwrite an older .err backup of the
            // same module.
            Files.move(Paths.get(origFile.toURI()), Paths.get(errFile.toURI()), StandardCopyOption.REPLACE_EXISTING);

            // The cause is the decoder's original exception that UnreadableConfigurationException
            // wrapped.
            logger.error("Using default server configuration for " + module + ". Saving unreadable server configuration"
                    + " to " + errFile.toURI(), uce.getCause());
        } catch (Exception e) {
            logger.error("Using default server configuration for " + module + ". Unable to save unreadable server"
                    + " configuration.", uce.getCause(), e);
        }
    }

    /**
     * Each call replaces the message, so when several modules fail only the last message remains
     * visible.
     */
    private static void enableMaintenanceMode(String msg) {
        MaintenanceModeHelper.setMaintenanceModeEnabled(true);
        MaintenanceModeHelper.setMaintenanceModeMessage(msg);
    }

    /**
     * Only the main system configuration is touched; its supported SQL driver list is replaced by
     * the one a fresh default builds, so a stored list is ignored in favour of the drivers
     * available on this installation.
     */
    private static void copySqlDriverSettings(ServerConfiguration toReturn) throws Exception {
        // The supported SqlDriver settings are always taken from the default configuration.
        if (toReturn.getModuleType().equals(ServerConfigurationModule.MAIN_SYSTEM)) {
            ServerMainConfiguration finalConfig = (ServerMainConfiguration) toReturn;
            ServerMainConfiguration initConfig =
                    (ServerMainConfiguration) ServerConfigurationHelper.createDefaultConfiguration(toReturn
                            .getModuleType());
            // createDefaultConfiguration fills this list from the SqlDriver availability checks.
            String[] places = initConfig.getModelConfiguration().getSupportedSqlDrivers();
            finalConfig.getModelConfiguration().setSupportedSqlDrivers(places);

            /*
             * The supported SimpleDb drivers are taken from the default configuration as well.
             */
            String[] simpledbdrivers = initConfig.getModelConfiguration().getSupportedSimpleDbDrivers();
            try {
                finalConfig.getModelConfiguration().setSupportedSimpleDbDrivers(simpledbdrivers);
                if (finalConfig.getModelConfiguration() == null) {
                    finalConfig.setModelConfiguration(initConfig.getModelConfiguration());
                }
            } catch (Exception e) {
                throw asException(e);
            }
        }
    }

    /**
     * Write the server configuration in the <tt>outputStream</tt>, encoded as XML (using an {@link java.beans.XMLEncoder
     * XMLEncoder}).
     *
     * @param serverConfiguration the server configuration to write
     * @param outputStream        the output stream to write the server configuration to
     * @throws ServiceException if the configuration could not be written
     */
    private static void writeConfiguration(ServerConfiguration serverConfiguration, OutputStream outputStream)
            throws ServiceException {
        // With doObscure false, only SQL passwords and notification password parameters are
        // scrambled; user, root and LDAP passwords are written as they are. The finally block
        // decodes them again so the object in memory keeps plain values even if encoding fails.
        try {
            ServerConfigurationHelper.maskPasswords(serverConfiguration, false);
            XMLEncoder encoder = new XMLEncoder(outputStream);
            encoder.writeObject(serverConfiguration);
            // Closing the encoder flushes the XML and closes the underlying stream, so the
            // caller's stream is closed when this returns.
            encoder.close();
        } catch (Exception exception) {
            throw new ServiceException(exception);
        } finally {
            ServerConfigurationHelper.decodePasswords(serverConfiguration);
        }
    }

    /**
     * Overwrites the module's file in the home folder; the buffered stream is flushed and closed
     * by the encoder's close in writeConfiguration.
     */
    private static void saveConfiguration(ServerConfiguration configuration) throws ServiceException {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(getConfigurationFilePath(configuration.getModuleType()
                    .getConfigurationTypeFileName()));
            BufferedOutputStream stream = new BufferedOutputStream(fos);
            writeConfiguration(configuration, stream);
        } catch (FileNotFoundException exception) {
            throw new ServiceException(exception);
        }
    }

    /**
     * Joins the home path and the file name with the platform separator; with an empty home path
     * the result begins with the separator alone.
     */
    private static String getConfigurationFilePath(String configurationFileName) {
        return getCLCServerHomeConfFilePath() + File.separatorChar + configurationFileName;
    }

    /**
     * Resolved once and cached, with the runtime override first, then the path.properties key,
     * then the servlet context's WEB-INF folder, then "". A later override or initialize call has
     * no effect once a value is cached.
     */
    public static String getCLCServerHomeConfFilePath() {
        if (cachedServerHomePath == null) {
            cachedServerHomePath = getOverriddenServerHomePath();
            // An empty string means neither an override nor a path.properties entry was found.
            if ("".equals(cachedServerHomePath)) {
                if (servletContext == null) {
                    cachedServerHomePath = "";
                } else {
                    // getRealPath returns null when the container cannot map the path; the cache
                    // then stays null and the lookup is repeated on the next call.
                    cachedServerHomePath = servletContext.getRealPath("/WEB-INF/");
                }
            }
            System.out.println("INFO: Server Home Path:" + cachedServerHomePath);
        }
        return cachedServerHomePath;
    }

    /**
     * Unlike getCLCServerHomeConfFilePath, this is not cached and ignores any override.
     */
    public static String getServerWebInfFilePath() {
        if (servletContext == null) {
            return "";
        }
        return servletContext.getRealPath("/WEB-INF/");
    }

    /**
     * Reads settings/grid.properties under the working directory on every call, without caching;
     * any read failure yields an empty Properties.
     */
    public static Properties getGridProperties() {
        Properties gridProperties = new Properties();
        final char sep = File.separatorChar;
        String gridPropFile = System.getProperty("user.dir") + sep + "settings" + sep + "grid.properties";

        try {
            gridProperties = PropertyTools.readPropertiesFromFile(new java.io.File(gridPropFile));
        } catch (Exception e) {
        }
        return gridProperties;
    }

    /**
     * With doObscure true, SQL, LDAP bind, root and per-user passwords are emptied. With doObscure
     * false, only SQL passwords are scrambled, the inverse of decodePasswords. Notification
     * password parameters are scrambled in both modes. Example: a user map {a=x, b=y} becomes {a=,
     * b=} when obscuring.
     */
    private static void maskPasswords(ServerConfiguration serverConfiguration, boolean doObscure) {
        if (serverConfiguration == null) {
            return;
        }
        if (serverConfiguration.getModuleType().equals(ServerConfigurationModule.MAIN_SYSTEM)) {
            SqlPersistenceModelConf[] confs =
                    ((ServerMainConfiguration) serverConfiguration).getModelConfiguration().getSqlDbParameters();
            // A missing SQL parameter array is skipped.
            if (confs != null) {
                for (int i = 0; i < confs.length; ++i) {
                    if (doObscure) {
                        confs[i].setPassword("");
                    } else {
                        String password = XorCoder.encode(confs[i].getPassword());
                        confs[i].setPassword(password);
                    }
                }
            }
        } else if (doObscure && serverConfiguration.getModuleType().equals(ServerConfigurationModule.SUBSYSTEM_AUTH)) {

            LdapConfiguration ldap = ((AuthenticationConfiguration) serverConfiguration).getLdapConfiguration();
            if (ldap != null) {
                ldap.setBindPassword("");
            }
        } else if (serverConfiguration.getModuleType().equals(ServerConfigurationModule.SUBSYSTEM_NOTIFICATION)) {

            List<NotificationChannelConfiguration> notconocflist =
                    ((NotificationConfiguration) serverConfiguration).getNotificationChannelConfigurations();
            for (NotificationChannelConfiguration notificationChannelConfiguration : notconocflist) {
                AdminNotificationConfiguration conf = notificationChannelConfiguration.getInstalledConfigration();
                if (conf != null) {
                    List<NotificationParameter> parameters = conf.getAdminConfiguration();
                    encodePasswordParameters(parameters); // always encode for notifications
                }
            }
        } else if (doObscure && serverConfiguration.getModuleType().equals(ServerConfigurationModule.SUBSYSTEM_USERS)) {
            UserConfiguration uconf = (UserConfiguration) serverConfiguration;
            uconf.setRootPassword("");
            Map<String, String> pmap = uconf.getUserPasswordMap();
            if (pmap != null) {
                // Every key is kept and only its value is emptied.
                for (Object element : pmap.keySet()) {
                    String user = (String) element;
                    pmap.put(user, "");
                }
            }
        }
    }

    /**
     * Mirrors the scrambling done with doObscure false: SQL passwords of the main system
     * configuration and notification password parameters are decoded, and all other modules are
     * left alone because they were never scrambled.
     */
    private static void decodePasswords(ServerConfiguration serverConfiguration) {
        if (serverConfiguration.getModuleType().equals(ServerConfigurationModule.MAIN_SYSTEM)) {
            SqlPersistenceModelConf[] confs =
                    ((ServerMainConfiguration) serverConfiguration).getModelConfiguration().getSqlDbParameters();
            if (confs != null) {
                for (int i = 0; i < confs.length; ++i) {
                    String p = XorCoder.decode(confs[i].getPassword());
                    confs[i].setPassword(p);
                }
            }
        } else if (serverConfiguration.getModuleType().equals(ServerConfigurationModule.SUBSYSTEM_NOTIFICATION)) {
            List<NotificationChannelConfiguration> notconocflist =
                    ((NotificationConfiguration) serverConfiguration).getNotificationChannelConfigurations();
            for (NotificationChannelConfiguration notificationChannelConfiguration : notconocflist) {
                AdminNotificationConfiguration conf = notificationChannelConfiguration.getInstalledConfigration();
                if (conf != null) {
                    List<NotificationParameter> parameters = conf.getAdminConfiguration();
                    decodePasswordParameters(parameters); // always decode for notifications
                }
            }
        }
    }

    /**
     * Takes a list of parameters and de-obfuscates them if they are intended to be passwords
     *
     * @param parameters the notification parameters, may be null
     */
    private static void decodePasswordParameters(List<NotificationParameter> parameters) {
        if (parameters != null) {
            for (NotificationParameter param : parameters) {
                // Null entries are skipped, and parameters not flagged as passwords stay in clear
                // text.
                if (param != null && param.isPassword()) {
                    String p = XorCoder.decode(param.getParameterValue());
                    param.setParameterValue(p);
                }
            }
        }
    }

    /**
     * Takes a list of parameters and obfuscates them if they are intended to be passwords
     *
     * @param parameters the notification parameters, may be null
     */
    private static void encodePasswordParameters(List<NotificationParameter> parameters) {
        if (parameters != null) {
            for (NotificationParameter param : parameters) {
                // Null entries are skipped; only parameters flagged as passwords are scrambled.
                if (param != null && param.isPassword()) {
                    String p = XorCoder.encode(param.getParameterValue());
                    param.setParameterValue(p);
                }
            }
        }
    }

    /**
     * A missing file is only logged and leaves the object null, which like any non-configuration
     * object ends in NotAServerConfigurationException. Any other decoding error becomes
     * UnreadableConfigurationException, which loadConfiguration answers with a backup and
     * defaults. A decoded configuration gets its driver lists refreshed and its passwords decoded
     * before it is returned.
     */
    private static ServerConfiguration readConfiguration(File serverConfigurationFile) throws Exception {

        XMLDecoder decoder = null;
        Object deserializedServerConfiguration = null;
        try {
            decoder = new XMLDecoder(new FileInputStream(serverConfigurationFile));
            deserializedServerConfiguration = decoder.readObject();
        } catch (FileNotFoundException fnfe) {
            logger.warn("Could not read configuration file {}: FileNotFoundException", serverConfigurationFile);
        } catch (Exception e) {
            throw new UnreadableConfigurationException(e);
        } finally {
            // Closing the decoder also closes the file input stream it reads from.
            if (decoder != null) {
                decoder.close();
            }
        }

        if (deserializedServerConfiguration instanceof ServerConfiguration) {
            prepareLoadedConfiguration((ServerConfiguration) deserializedServerConfiguration);
            return (ServerConfiguration) deserializedServerConfiguration;
        } else {
            // The read object is not a ServerConfiguration instance
            throw new NotAServerConfigurationException();
        }
    }

    /**
     * Used for importing a file from outside the home folder: the module is found by file name. If
     * the name is the module's earlier-format name, the file is converted into a temporary file
     * and that copy is read, giving null when the conversion is empty. Any other name is read in
     * the current format. The temporary file is deleted afterwards, and a failed delete is only
     * logged.
     */
    public static ServerConfiguration readConvertExternalConfiguration(File serverConfigurationFile) throws Exception {

        String name = serverConfigurationFile.getName();

        ServerConfigurationModule module = findModuleByFileName(name);
        if (module != null) {
            if (name.equals(ServerConfigurationConverter.getSupportedPreviousConfigurationFileName(module))) {
                // we need to upgrade the format
                File temp = File.createTempFile("tmpimportedconf", null);
                ServerConfigurationConverter.copyConvertedPreviousVersionTo(module, serverConfigurationFile, temp);

                // need to look at the (temp) config file that was copied
                if (temp.length() > 0) {
                    // Only if the file is not empty the convertion should proceed
                    ServerConfiguration conf = readConfiguration(temp);

                    try {
                        if (temp.delete() == false) {
                            logger.warn("Was unable to delete file: \"{}\"", temp);
                        }
                    } catch (Exception ex) {
                        throw asException(ex);
                    }
                    return conf;
                } else {
                    // the converted file is empty, delete it if possible
                    try {
                        if (temp.delete() == false) {
                            logger.warn("Unable to delete old configuration file \"{}\"", temp);
                        }
                    } catch (Exception ex) {
                        throw asException(ex);
                    }
                    return null;
                }
            } // else fall through - just read in current format
            return readConfiguration(serverConfigurationFile);
        } else {
            // fall back on current config format
            return readConfiguration(serverConfigurationFile);
        }
    }

    /**
     * Given a filename, determine if they match any {@code ServerConfigurationModule}
     *
     * @param fileName the filename of the configurationfile
     * @return the {@code ServerConfigurationModule} that it matches, or null if none matches
     */
    private static ServerConfigurationModule findModuleByFileName(String fileName) {

        // For each module in enum order, the current file name is checked before the
        // earlier-format name; the first match wins.
        for (int i = 0; i < ServerConfigurationModule.values().length; i++) {

            ServerConfigurationModule module = ServerConfigurationModule.values()[i];

            // check of supported modules filenames
            if (module.getConfigurationTypeFileName().equals(fileName)) {
                return module;
            } else {
                // check old ones
                String prevName = ServerConfigurationConverter.getSupportedPreviousConfigurationFileName(module);
                if (prevName != null) {
                    if (prevName.equals(fileName)) {
                        return module;
                    }
                }
            }
        }
        logger.info("guessFromFileName did not find any appropriate ServerConfigurationModule for {}", fileName);
        return null;
    }

    /**
     * @param module the module whose configuration file is read
     * @return null if no file or not an existing file
     * @throws Exception
     */
    private static ServerConfiguration readModuleConfiguration(ServerConfigurationModule module) throws Exception {
        // The current-format path in the home folder, as used by saveConfiguration.
        String filePath = getConfigurationFilePath(module.getConfigurationTypeFileName());
        File outConfigurationFile = new File(filePath);
        // if target does not exist, try to convert
        if (outConfigurationFile.exists() == false) {

            // Earlier-format files are looked for in the same home folder.
            File sourceFolder = new File(ServerConfigurationHelper.getCLCServerHomeConfFilePath());

            File srcMaybeConvertableFile =
                    ServerConfigurationConverter.locatePreviousVersionOf(module, sourceFolder);
            // this may not be an actual file!
            try {
                // The converter writes the converted content to the current path, so later reads
                // find that file and the conversion happens only once.
                ServerConfigurationConverter.copyConvertedPreviousVersionTo(module, srcMaybeConvertableFile,
                        outConfigurationFile);
                // If the converter produced nothing, null is returned and the caller falls back to
                // defaults.
                if (outConfigurationFile.exists() == false) {
                    logger.info("Configuration file {} could not be found. Most likely using defaults.",
                            outConfigurationFile);
                    return null;
                }
            } catch (Exception ex) {
                throw asException(ex);
            }
        }
        return readConfiguration(outConfigurationFile);
    }

    /**
     * Driver lists are refreshed first, then stored passwords are decoded so the rest of the
     * server works with plain values.
     */
    private static void prepareLoadedConfiguration(ServerConfiguration serverConfiguration) throws Exception {
        // do any cleanup necessary here before returning it to the client
        ServerConfigurationHelper.copySqlDriverSettings(serverConfiguration);
        ServerConfigurationHelper.decodePasswords(serverConfiguration);
    }

    /**
     * Applies only to job node configurations. When the license allows fewer nodes than listed,
     * the nodes are sorted by the text "host-name-port" and dropped from the end until the count
     * fits, then the configuration is saved. Any failure, including one from the license lookup or
     * the save, is only logged. Ports are compared as text, so "h-n-10" sorts before "h-n-9" and
     * the node on port 9 is removed first.
     */
    private static void enforceLicensedNodeLimit(ServerConfiguration configuration) {
        if (configuration instanceof SlaveNodeManagerConfiguration) {
            try {
                LmxCenter licenseManager = LmxCenter.getInstance();
                SlaveNodeManagerConfiguration slaveManager = (SlaveNodeManagerConfiguration) configuration;
                List<Node> slaveNodes = slaveManager.getSlavenodes();
                try {
                    if (licenseManager.getAllowedNumberOfJobNodes() >= slaveNodes.size()) {
                        // we do not need to do anything
                        return;
                    }
                } catch (Exception ex) {
                    throw asException(ex);
                }
                logger.warn("Configuration has more job nodes than allowed. " + licenseManager.getAllowedNumberOfJobNodes()
                        + " is allowed, configuration contains " + slaveNodes.size()
                        + ". Removing nodes to match the allowed number in license.");

                Collections.sort(slaveNodes, new Comparator<Node>() {

                    // id by host, name and port
                    @Override
                    public int compare(Node o1, Node o2) {
                        // order alphabetically on host & name & port
                        String s1 = o1.getServiceHost() + "-" + o1.getDisplayName() + "-" + o1.getServicePort();
                        String s2 = o2.getServiceHost() + "-" + o2.getDisplayName() + "-" + o2.getServicePort();
                        return s1.compareTo(s2);
                    }
                });

                try {
                    // The isEmpty check ends the loop even when the allowed count is below zero.
                    while (licenseManager.getAllowedNumberOfJobNodes() < slaveNodes.size() && !slaveNodes.isEmpty()) {
                        // remove last
                        Node toBeRemoved = slaveNodes.remove(slaveNodes.size() - 1);
                        logger.info("- Removing node: " + toBeRemoved);
                    }
                } catch (Exception ex) {
                    throw asException(ex);
                }
                // Saved so the trimmed list is also what the file holds.
                saveConfiguration(configuration);
            } catch (Exception ex) {
                // cannot determine number of jobnodes allowed.
                logger.warn("Was unable to get LmxCenter, and thus unable to check number of job nodes in" +
                        " configuration", ex);
            }
        }
    }

    /**
     * Loads the default configuration and adjusts it with values not available during the static creation.
     *
     * @return the default configuration of the module
     * @throws Exception
     */

    private static ServerConfiguration createDefaultConfiguration(ServerConfigurationModule module) throws Exception {
        // For the main system configuration, the supported drivers are those of the six listed
        // SqlDriver constants whose isAvailable is true, in this fixed order; with only H2SQL and
        // POSTGRESQL available the list holds their two names in that order. Any exception from a
        // check is rethrown unchanged.
        if (module.equals(ServerConfigurationModule.MAIN_SYSTEM)) {
            ServerMainConfiguration defaultConfig =
                    (ServerMainConfiguration) ServerConfigurationModule.MAIN_SYSTEM.createDefault();
            ArrayList<String> list = new ArrayList<String>();
            try {
                if (SqlDriver.H2SQL.isAvailable()) {
                    list.add(SqlDriver.H2SQL.toString());
                }
            } catch (Exception e) {
                throw asException(e);
            }
            try {
                if (SqlDriver.MYSQL.isAvailable()) {
                    list.add(SqlDriver.MYSQL.toString());
                }
            } catch (Exception e) {
                throw asException(e);
            }
            try {
                if (SqlDriver.ORACLESQL.isAvailable()) {
                    list.add(SqlDriver.ORACLESQL.toString());
                }
            } catch (Exception e) {
                throw asException(e);
            }
            try {
                if (SqlDriver.ORACLETHINSTYLESQL.isAvailable()) {
                    list.add(SqlDriver.ORACLETHINSTYLESQL.toString());
                }
            } catch (Exception e) {
                throw asException(e);
            }
            try {
                if (SqlDriver.POSTGRESQL.isAvailable()) {
                    list.add(SqlDriver.POSTGRESQL.toString());
                }
            } catch (Exception e) {
                throw asException(e);
            }
            try {
                if (SqlDriver.SQLSERVERSQL.isAvailable()) {
                    list.add(SqlDriver.SQLSERVERSQL.toString());
                }
            } catch (Exception e) {
                throw asException(e);
            }
            // add the driver
            String[] availableSqlDrivers = list.toArray(new String[] {});
            defaultConfig.getModelConfiguration().setSupportedSqlDrivers(availableSqlDrivers);
            ServerMainConfiguration serverMainConfiguration = defaultConfig;
            return serverMainConfiguration;

        } else if (module.equals(ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND)) {
            // The cast fails with ClassCastException if createDefault returns another type for
            // this module.
            return (TemplateCommandManagerConfiguration) ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND
                    .createDefault();
        }

        return module.createDefault();
    }

    /**
     * Reversible scrambling of configuration values. This is not encryption.
     */
    private static class XorCoder {
        /**
         * Both values must stay the same for encode and decode, or stored values no longer decode.
         */
        static long xorKey = 1218185015774886736L;
        static long addOffset = 748718584256557088L;

        /**
         * Each block of up to 8 characters becomes one scrambled long written as 16 hex digits, so
         * 3 characters give 16 digits and 9 characters give 32; null stays null and "" stays "".
         */
        public static String encode(String s) {
            if (s == null) {
                return null;
            }
            int len = s.length();
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < len; i += 8) {
                long packed = packChunk(s, i);
                String h = Long.toHexString(packed);
                int hl = h.length();
                // Left-pads to exactly 16 digits so decode can cut the text into fixed
                // 16-character groups; a 13-digit result gets three leading zeros.
                for (int j = 0; j < 16 - hl; ++j) {
                    h = "0" + h;
                }
                b.append(h);
            }
            return b.toString();
        }

        /**
         * Packs the low 8 bits of up to 8 characters, first character highest; a short final block
         * such as "ab" fills only the low 16 bits. High bytes of characters above 255 are lost,
         * and unpackChunk drops zero bytes, so only characters 1 to 255 come back unchanged.
         */
        private static long packChunk(String str, int start) {
            long res = 0;
            for (int i = 0; i < 8; ++i) {
                if (i + start < str.length()) {
                    res = (res << 8) | (0xff & str.charAt(start + i));
                }
            }
            res = res ^ xorKey;
            // The addition may overflow and wrap, which the subtraction in unpackChunk reverses
            // exactly.
            res = res + addOffset;
            return res;
        }

        /**
         * Undoes packChunk in reverse order, subtracting and then XORing, and reads bytes from the
         * highest down, skipping zero bytes such as the empty leading bytes of a short block.
         */
        private static String unpackChunk(long packed) {
            packed = packed - addOffset;
            packed = packed ^ xorKey;
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < 8; ++i) {
                int x = ((int) (packed >> ((7 - i) * 8))) & 0xff;
                if (x != 0) {
                    b.append((char) x);
                }
            }
            return b.toString();
        }

        /**
         * Builds the value digit by digit so that 16 digits with the top bit set parse into a
         * negative long, which Long.parseLong with radix 16 would reject; both cases of hex
         * letters are accepted and any other character throws.
         */
        public static long parseHex(String h) {

            long res = 0;
            for (int i = 0; i < 16; ++i) {
                if (i >= h.length()) {
                    break;
                }
                char ch = h.charAt(i);
                char c2;
                if (ch >= '0' && ch <= '9') {
                    c2 = (char) (ch - '0');
                } else if (ch >= 'a' && ch <= 'f') {
                    c2 = (char) (ch - 'a' + 10);
                } else if (ch >= 'A' && ch <= 'F') {
                    c2 = (char) (ch - 'A' + 10);
                } else {
                    throw new RuntimeException("bad hex");
                }
                res = (res << 4) | c2;
            }
            return res;
        }

        /**
         * Splits the text into 16-character groups, the last one possibly shorter, and joins the
         * unpacked blocks; null stays null.
         */
        public static String decode(String h) {
            if (h == null) {
                return null;
            }
            char[] arr = h.toCharArray();
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < h.length(); i += 16) {
                String h2 = new String(arr, i, Math.min(arr.length - i, 16));
                long x = parseHex(h2);
                String org = unpackChunk(x);
                b.append(org);
            }
            return b.toString();
        }
    } // -----< end class XorCoder >-----

    /**
     * Must be called before the first home path lookup for the WEB-INF fallback to take effect,
     * since the result is cached.
     */
    public static void initialize(ServletContext context) {
        ServerConfigurationHelper.setServletContext(context);
    }

    /**
     * Two possible places for a different path
     * <p>
     * 1) Set home to used as base for all Configuration files at runtime, see
     * {@link #setServerConfHomePathRuntimeOverride(String)}
     * </p>
     * 2) Set home as Properties file holding key pointing to different server home path
     * <p>
     * settings/path.properties below the working directory, with the key
     * com.zalvevio.server.configuration.homepath
     * </p>
     *
     * @return the overridden server home path (only for special use cases) May return "" if not override.
     */
    public static String getOverriddenServerHomePath() {

        // An empty override counts as unset, so the path.properties value is used instead.
        if ((serverHomePathOverride != null) && (serverHomePathOverride.length() > 0)) {
            return serverHomePathOverride;
        }

        // Possible alternative configuration set before start.
        Properties p = loadPathProperties(); // the properties are loaded once
        // The empty default tells getCLCServerHomeConfFilePath to fall back to the servlet
        // context.
        return p.getProperty("com.zalvevio.server.configuration.homepath", "");
    }

    /**
     * Read at most once under double-checked locking; when the file is missing, the empty
     * Properties set just before the read is kept and the read is never retried.
     */
    private static Properties loadPathProperties() {
        if (pathProperties == null) {
            synchronized (ServerConfigurationHelper.class) {
                if (pathProperties == null) {
                    pathProperties = new Properties();
                    final char sep = File.separatorChar;
                    String gridPropFile =
                            System.getProperty("user.dir") + sep + "settings" + sep + "path.properties";
                    try {
                        pathProperties = PropertyTools.readPropertiesFromFile(new java.io.File(gridPropFile));
                        System.out.println("INFO: Read server path properties from:" + gridPropFile);
                    } catch (Exception e) {
                        System.out.println("INFO: No server path properties found at:" + gridPropFile);
                        System.err.println("No path settings file found");
                    }
                }
            }
        }
        return pathProperties;
    }

    /**
     * Keyed by the owner's module of interest, replacing any earlier owner of that module.
     */
    public void setObserverOwner(ServerConfigurationChangeListener owner) {
        getObserverOwners().put(owner.getCallBackModuleOfInterest(), owner);
    }

    /**
     * Set the server home path at runtime. It is not written to file.
     *
     * @param serverHomePathToOverride the server home path to use
     */
    public static void setServerConfHomePathRuntimeOverride(String serverHomePathToOverride) {
        // Only takes effect before the home path is first cached by getCLCServerHomeConfFilePath.
        ServerConfigurationHelper.serverHomePathOverride = serverHomePathToOverride;
    }

    public static ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * Returns its argument unchanged; the throw sites use it to rethrow a caught exception as is.
     */
    private static Exception asException(Exception ex) {
        return ex;
    }
}
