/*
 * Creates the server's file-system and SQL persistence models from the main system configuration,
 * gives each one a Lucene front backed by a shared index server, and rebuilds them when the
 * configuration changes. Calls must come in order: the constructor reads the main configuration,
 * init() runs once to register the main and cluster configuration listeners and pick the index
 * server, and only then may the inherited initialize or update paths build models. The main
 * listener rebuilds when the model configuration differs; the cluster listener swaps the index
 * server when the server state changes and rebuilds. mainConfiguration and indexServer are shared
 * with those listeners and replaced under the instance lock, and a separate retriever reports
 * index server status.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.UriUtil;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneFrontException;
import com.zalvevio.api.clientserver.tools.http.ConnectionTestResult;
import com.zalvevio.api.clientserver.tools.http.HttpUtils;
import com.zalvevio.api.indexserver.IndexServer;
import com.zalvevio.api.indexserver.IndexServerImpl;
import com.zalvevio.api.indexserver.clientutil.LazyIndexServerClient;
import com.zalvevio.api.indexserver.clientutil.LuceneFrontIndexServer;
import com.zalvevio.client.thin.model.admin.IndexServerStatus;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.FileSystemPersistenceModelConf;
import com.zalvevio.client.thin.model.admin.configuration.system.IndexServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.ModelConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.SqlPersistenceModelConf;
import com.zalvevio.client.thin.model.exceptions.FilePersistenceModelNoReadAccess;
import com.zalvevio.client.thin.model.exceptions.ModelCreationException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.ServerAuthenticator;
import com.zalvevio.sql_db_api.SqlDbParameters;
import com.zalvevio.sql_db_api.SqlDriver;
import com.zalvevio.sql_db_api.SqlPersistenceFactory;
import com.zalvevio.sql_db_api.SqlPersistenceModel;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

public class ServerPersistenceModelInitializer extends PersistenceModelInitializer {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Persistence, ServerPersistenceModelInitializer.class);
    private final ServerAuthenticator authenticator;
    /**
     * Stays null until init() runs; status reporting shows "Not initialized" in that state.
     */
    private IndexServer indexServer = null;
    private ServerMainConfiguration mainConfiguration;
    /**
     * Set once by init(); buildPersistenceModelsResult refuses to run while it is false.
     */
    private boolean initialized = false;

    public ServerPersistenceModelInitializer(PersistenceModelManager persistenceModelManager, final ServerAuthenticator authenticator) throws ServiceException {
        super(persistenceModelManager);
        this.authenticator = authenticator;
        ServerMainConfiguration serverConfiguration = (ServerMainConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.MAIN_SYSTEM);
        // The field is written under the instance lock, the same lock the listeners and build
        // methods hold when they read or replace it.
        synchronized (this) {
            this.mainConfiguration = serverConfiguration;
        }
    }

    /**
     * The flag is set before any listener is registered, so a second call fails even if the first
     * one threw part way. The main listener is both registered and set as observer owner, and the
     * index server is chosen from the cluster subsystem configuration and the index-server section
     * of the main configuration.
     */
    public synchronized void init() throws MalformedURLException, Exception, IllegalStateException {
        if(initialized) throw new IllegalStateException("Can only be initialized once");
        initialized = true;
        ServerConfigurationChangeListener mainConfigListener = createMainConfigListener();
        ServerConfigurationHelper.getHelper().addListener(mainConfigListener);
        ServerConfigurationHelper.getHelper().setObserverOwner(mainConfigListener);
        ServerConfigurationHelper.getHelper().addListener(createClusterConfigListener());
        this.indexServer = createIndexServer((SlaveNodeManagerConfiguration)
                ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER), mainConfiguration.getIndexServerConfiguration());
    }

    @Override
    synchronized InitializePersistenceModelsResult buildPersistenceModelsResult() {
        // Guards the inherited initialize and update paths against running before init(), while
        // indexServer is still null.
        if(!initialized) throw new IllegalStateException("ServerPersistenceModelInitializer#init() has not been called");
        return createPersistenceModels(mainConfiguration.getModelConfiguration(), indexServer);
    }

    /**
     * Walks file-system configurations, then SQL configurations, and writes each outcome back into
     * the configuration object: a built model stores its id there, while skipped or failed entries
     * are disabled or cleared as each branch below shows. ex is overwritten on each failure, so
     * only the last one reaches the caller; a null array of either kind is skipped.
     */
    private synchronized InitializePersistenceModelsResult createPersistenceModels(ModelConfiguration conf, IndexServer indexServer) {
        List<PersistenceModel> models = new ArrayList<PersistenceModel>();
        ModelCreationException ex = null;
        // Create persistence models from file system
        final FileSystemPersistenceModelConf[] fileSystemPersistenceModels = conf.getFileSystemPersistenceModels();
        if (fileSystemPersistenceModels != null) {
            for (int i=0; i<fileSystemPersistenceModels.length; ++i) {
                FileSystemPersistenceModelConf persistenceModelConf = fileSystemPersistenceModels[i];
                String pathName = persistenceModelConf.getPathName();
                if (persistenceModelConf.isEnabled()) {
                    FileSystemPersistenceModel pm = createFileSystemModel(persistenceModelConf);
                    if (pm != null) {
                        // Locate read/ write permission for current user.
                        updateFileSystemAccess(persistenceModelConf, pm);

                        // canRead was just filled from the directory; because java.io.File reports
                        // false for a missing path, a nonexistent directory also lands here, and
                        // Files.exists separates the two cases only for the message. continue
                        // skips the integrity check and the Lucene front.
                        if (!persistenceModelConf.isCanRead()) {
                            persistenceModelConf.setEnabled(false);
                            persistenceModelConf.setPersistenceModelId("");
                            java.nio.file.Path path = Paths.get(pathName);
                            if (Files.exists(path)) {
                                logger.warn("No read access for: {}", pathName);
                                ex = new ModelCreationException(new FilePersistenceModelNoReadAccess("No read access for " + pathName));
                            } else {
                                logger.warn("This path does not seem to exist: {}", pathName);
                                ex = new ModelCreationException(new FilePersistenceModelNoReadAccess("This path does not seem to exist: " + pathName));
                            }
                            continue;
                        }

                        // The integrity check must pass before the Lucene front is attached; the
                        // model is added and its id stored only when both succeed.
                        try {
                            pm.checkModelIntegrity();
                            try {
                                // Add lucene frontend
                                pm.setLuceneFront(new LuceneFrontIndexServer(pm.getId(), indexServer));
                                models.add(pm);
                                persistenceModelConf.setPersistenceModelId(pm.getId());
                            } catch (LuceneFrontException e) {
                                // A Lucene front failure disables the entry and clears its id, so
                                // the configuration does not point at a model that was never
                                // added.
                                logger.warn("Error during lucene frontend instantiation", e);
                                persistenceModelConf.setEnabled(false);
                                persistenceModelConf.setPersistenceModelId("");
                                ex = new ModelCreationException(e);
                            }
                        } catch (PersistenceException e) {
                            logger.warn("Was unable to initialize file system persistence model of location: {}", pathName, e);
                            persistenceModelConf.setEnabled(false);
                            ex = new ModelCreationException("Model integrity check failed for \""+pathName+"\": "+e.getMessage());
                        }
                    }

                } else {
                    // Entries that are not enabled are ignored but get an empty id, so no id from
                    // an earlier build remains on them.
                    logger.debug("FileSystemPersistenceModel (path: {}) is not enabled, ignoring", pathName);
                    persistenceModelConf.setPersistenceModelId("");
                }
            }
        }

        SqlPersistenceModelConf[] sqlDbParameters = conf.getSqlDbParameters();
        if (sqlDbParameters != null) {
            for (int i=0; i<sqlDbParameters.length; ++i) {
                SqlPersistenceModelConf sqlPersistenceModelConf = sqlDbParameters[i];

                if (sqlPersistenceModelConf.isEnabled()) {

                    // The driver is checked before any model is created; an unavailable driver
                    // disables the entry, clears its id and moves on to the next SQL entry.
                    if (!SqlDriver.createDriver(sqlPersistenceModelConf.getDriver()).isAvailable()) {
                        sqlPersistenceModelConf.setEnabled(false);
                        sqlPersistenceModelConf.setPersistenceModelId("");
                        logger.warn("SQL Driver not available: {}", sqlPersistenceModelConf.getDriver());
                        ex = new ModelCreationException("SQL Driver not available: " + sqlPersistenceModelConf.getDriver());
                        continue;
                    }

                    // Unlike the file-system branch there is no read-access or integrity step; the
                    // model goes straight to Lucene front creation.
                    SqlPersistenceModel pm = createSqlModel(sqlPersistenceModelConf);
                    if (pm != null) {
                        try {
                            // Add lucene frontend
                            pm.setLuceneFront(new LuceneFrontIndexServer(pm.getId(), indexServer));
                            models.add(pm);
                            sqlPersistenceModelConf.setPersistenceModelId(pm.getId());
                        } catch (LuceneFrontException e) {
                            logger.warn("Error during lucene frontend instantiation", e);
                            sqlPersistenceModelConf.setPersistenceModelId("");
                            sqlPersistenceModelConf.setEnabled(false);
                            ex = new ModelCreationException(e);
                        }
                    }
                } else {
                    logger.debug("FileSystemPersistenceModel (host: {}, driver: {}) is not enabled, ignoring", sqlPersistenceModelConf.getHost(), sqlPersistenceModelConf.getDriver());
                    sqlPersistenceModelConf.setPersistenceModelId("");
                }
            }
        }
        // models may be empty and ex null, for example when nothing is configured or every entry
        // succeeded.
        return new InitializePersistenceModelsResult(models, ex);
    }

    private FileSystemPersistenceModel createFileSystemModel(final FileSystemPersistenceModelConf persistenceModelConf){
        // The model is built on the configured path with the server authenticator and the entry's
        // permissions flag.
        return new FileSystemPersistenceModel(new File(persistenceModelConf.getPathName()), authenticator, persistenceModelConf.isPermissionsEnabled());

    }

    private SqlPersistenceModel createSqlModel(final SqlPersistenceModelConf persistenceModelConf){
        // Copies every connection field, including the connection string and the
        // useConnectionString flag, into fresh parameters; the factory then builds the model with
        // the server authenticator, and updateActiveFlag is called on it before it is returned.
        SqlDbParameters sqlDbParameters = new SqlDbParameters();
        sqlDbParameters.setDatabaseName(persistenceModelConf.getDatabaseName());
        sqlDbParameters.setDriver(persistenceModelConf.getDriver());
        sqlDbParameters.setHost(persistenceModelConf.getHost());
        sqlDbParameters.setPassword(persistenceModelConf.getPassword());
        sqlDbParameters.setPort(persistenceModelConf.getPort());
        sqlDbParameters.setUsername(persistenceModelConf.getUsername());
        sqlDbParameters.setConnectionString(persistenceModelConf.getConnectionString());
        sqlDbParameters.setUseConnectionString(persistenceModelConf.getUseConnectionString());

        SqlPersistenceModel pm = SqlPersistenceFactory.createSQLPersistenceModel(sqlDbParameters, authenticator);
        pm.updateActiveFlag();
        return pm;

    }

    private void updateFileSystemAccess(final FileSystemPersistenceModelConf persistenceModelConf, final FileSystemPersistenceModel pm){
        // Access is read from the model's own directory rather than the configured string, and
        // both flags are stored on the configuration for the read check that follows.
        final File f = pm.getDir();
        persistenceModelConf.setCanRead(f.canRead());
        persistenceModelConf.setCanWrite(f.canWrite());
        return;
    }

    /**
     * Three outcomes: a non-local configuration yields a lazy client for the configured URL with
     * an empty host; a local configuration on an execution node yields a lazy client for the
     * master node's index service; any other server state yields an in-process IndexServerImpl. A
     * non-numeric master port throws NumberFormatException from parseInt.
     */
    private synchronized IndexServer createIndexServer(SlaveNodeManagerConfiguration clusterConf, IndexServerConfiguration indexServerConf) throws NumberFormatException {
        if(!indexServerConf.isLocal()){
            String url = indexServerConf.getUrl();
            return new LazyIndexServerClient(url, "");
        } else {
            ServerState state = clusterConf.getServerState();
            if (state.equals(ServerState.EXECUTION_NODE)) {
                String host = clusterConf.getMasterNode().getServiceHost();
                String port = clusterConf.getMasterNode().getServicePort();
                String url = null;
                ConnectionTestResult result = null;
                // When the connection test returns null, the URL falls back to plain http with the
                // configured host and port; otherwise the test's protocol, host and port are used.
                // Either way /CLCServer/IndexServer?wsdl is appended, and the client keeps the
                // configured host name.
                result = HttpUtils.testConnectionWithoutExceptions(host, Integer.parseInt(port), true);
                if(result == null){
                    url = UriUtil.uriString("http", host, port) + "/CLCServer/IndexServer?wsdl";
                } else {
                    url = UriUtil.uriString(result.getProtocol(), result.getHost(), result.getPort()) + "/CLCServer/IndexServer?wsdl";
                }
                IndexServer indexServer = new LazyIndexServerClient(url, host);
                return indexServer;
            }

            return new IndexServerImpl();
        }
    }

    /**
     * Reacts only to MAIN_SYSTEM changes. On a failed change it replays the old configuration with
     * a null previous value, which runs the same check, comparison and rebuild path; a failure
     * during that replay is only logged.
     */
    private ServerConfigurationChangeListener createMainConfigListener(){
        return new ServerConfigurationChangeListener() {

            public void serverConfigurationChangeFailed(ServerConfiguration oldConfiguration,
                    ServerConfiguration newConfiguration, CLCServerApplicationSession session) {
                try {
                    logger.info("ServerConfigurationChangeFailed - reverting to old Main configuration");
                    // regardless of modified state of the configuration
                    // we now try to set it to the oldConfiguration value
                    serverConfigurationChange(null, oldConfiguration, session);
                } catch (final ServiceException e) {
                    logger.warn("Was unable to revert persistence configuration", e);
                }
            }

            public void serverConfigurationChange( ServerConfiguration oldC,
                    ServerConfiguration newC, CLCServerApplicationSession session) throws ServiceException {
                ServerMainConfiguration newConf = (ServerMainConfiguration) newC;
                boolean updateNeeded = false;
                List<String> errors = new ArrayList<String> (); // Append errors to this
                List<String> warnings = new ArrayList<String> (); // Not thrown. Currently not used

                // The overlap check runs before any state is touched, so a rejected configuration
                // leaves models and mainConfiguration unchanged; all collected errors are joined
                // by spaces into the exception message.
                final FileSystemPersistenceModelConf[] pmConfs = newConf.getModelConfiguration().getFileSystemPersistenceModels();
                if(SafeFileManager.getInstance().hasOverlapWithSafeFileLocation(pmConfs, errors, warnings) ){
                    throw new ServiceException(StringTools.concatenateWithSeparator(" ", errors.iterator()));
                }

                // Only the model configuration is compared; when it is equal, the new
                // configuration, including its index-server section, is not stored and no rebuild
                // happens.
                synchronized (ServerPersistenceModelInitializer.this) {
                    if(!mainConfiguration.getModelConfiguration().equals(newConf.getModelConfiguration())){
                        mainConfiguration = newConf;
                        updateNeeded = true;
                    }
                }

                // The rebuild runs outside the block above but is itself synchronized on the
                // instance, and mainConfiguration already holds the new configuration by then. Any
                // exception, including a ModelCreationException for one bad entry after the rest
                // were inserted, becomes a ServiceException whose message uses the cause's message
                // when there is one.
                if(updateNeeded){
                    try {
                        updatePersistenceModels();
                    } catch (Exception e) {
                        logger.warn("Exception during update of persistence models", e);
                        String error = "Unable to change server configuration due to "
                                + "\""+(e.getCause() == null ? e.getMessage() : e.getCause().getMessage())+"\"";
                        error += ". Reverted to the previous configuration.";
                        throw new ServiceException(e.getCause(), error);
                    }
                }
            }

            public ServerConfigurationModule getCallBackModuleOfInterest() {
                return ServerConfigurationModule.MAIN_SYSTEM;
            }
        };
    }

    /**
     * Reacts only to SUBSYSTEM_CLUSTER changes and reverts the same way as the main listener, by
     * replaying the old configuration with a null previous value.
     */
    private ServerConfigurationChangeListener createClusterConfigListener(){
        return new ServerConfigurationChangeListener() {

            public void serverConfigurationChangeFailed(ServerConfiguration oldConfiguration,
                    ServerConfiguration newConfiguration, CLCServerApplicationSession session) {
                try {
                    logger.warn("ServerConfigurationChangeFailed - reverting to old Cluster configuration");
                    serverConfigurationChange(null, oldConfiguration, session);
                } catch (final ServiceException e) {
                    logger.warn("Exception thrown when reverting persistence model configuration", e);
                }
            }

            public void serverConfigurationChange( ServerConfiguration oldC,
                    ServerConfiguration newC, CLCServerApplicationSession session) throws ServiceException {
                SlaveNodeManagerConfiguration newConf = (SlaveNodeManagerConfiguration) newC;
                SlaveNodeManagerConfiguration oldConf = (SlaveNodeManagerConfiguration) oldC;

                // A change that keeps the server state is ignored; with a null previous
                // configuration, as on a revert, the index server is always rebuilt.
                if(oldC != null && (newConf.getServerState() == oldConf.getServerState())){
                    return;
                }

                // Replacing the index server and rebuilding in one locked block means each model
                // built here gets a Lucene front on the new index server; the new server is kept
                // even if the rebuild then fails.
                synchronized (ServerPersistenceModelInitializer.this) {
                    try {
                        indexServer = createIndexServer(newConf, mainConfiguration.getIndexServerConfiguration());
                        updatePersistenceModels();
                    } catch (Exception e) {
                        logger.warn("Exception during index server creation", e);
                        String error = "Unable to change server configuration due to "
                                + "\""+(e.getCause() == null ? e.getMessage() : e.getCause().getMessage())+"\"";
                        error += ". Reverted to the previous configuration.";
                        throw new ServiceException(e.getCause(), error);
                    }
                }
            }

            public ServerConfigurationModule getCallBackModuleOfInterest() {
                return ServerConfigurationModule.SUBSYSTEM_CLUSTER;
            }
        };
    }

    /**
     * Each call to the returned retriever builds a fresh status from whichever index server is
     * current at that moment.
     */
    public ModelService.IndexServerStatusRetriever createIndexServerStatusRetriever(){
        return () -> {
            return createIndexServerStatus();
        };
    }

    private IndexServerStatus createIndexServerStatus() {

        // Defaults describe a local server whose ping has not succeeded; the branches below only
        // change what they can confirm.
        final IndexServerStatus statusBean = new IndexServerStatus();

        statusBean.setLocal(true);
        statusBean.setPingOk(false);

        if(indexServer == null){
            statusBean.setStatusDescription("Not initialized");
            return statusBean;
        }

        // A lazy client marks the status remote and exposes its URL and host; for an
        // execution-node client that host is the master's configured host, and for a client built
        // from the configured URL it is empty.
        if(indexServer instanceof LazyIndexServerClient){
            statusBean.setLocal(false);

            statusBean.setRemoteUrl(((LazyIndexServerClient) indexServer).getUrl());
            statusBean.setRemoteHost(((LazyIndexServerClient) indexServer).getHost());

            fillIndexServerStatus(statusBean, indexServer);
            return statusBean;
        }

        fillIndexServerStatus(statusBean, indexServer);
        return statusBean;
    }

    /**
     * Treats a successful getIndexedModelIds call as the ping: a null result counts as 0 models, 3
     * ids give "Indexed models: 3", and any exception clears the ping and puts its message in the
     * description.
     */
    private void fillIndexServerStatus(IndexServerStatus statusBean, IndexServer indexServer) {
        try {
            Collection<String> models = indexServer.getIndexedModelIds();

            if(models == null){
                statusBean.setStatusDescription("Indexed models: 0");
            } else {
                statusBean.setStatusDescription("Indexed models: "+models.size() );
            }
            statusBean.setPingOk(true);
        } catch (Exception e) {
            statusBean.setPingOk(false);
            statusBean.setStatusDescription(e.getMessage());
        }
    }

}
