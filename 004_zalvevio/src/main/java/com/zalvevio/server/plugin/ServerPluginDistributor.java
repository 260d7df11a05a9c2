/*
 * Propagates plugin installs and removals from this node to grid workers and cluster slave nodes.
 * Both public methods return at once on an execution node. Otherwise they sync plugins into the
 * parent folder of each grid preset's executable. They then call applyPluginOperation with a
 * callback that fills in operation-specific parameters. On a master node that method runs the
 * "plugin_management" command once per slave node through the MasterProxy facade, then waits for
 * child processes and applies their errors. Any exception is routed to reportException.
 */
package com.zalvevio.server.plugin;

import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.client.thin.model.command.CommandExecutionScope;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerApplication;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.grid.GridDeploymentTool;
import com.zalvevio.server.grid.GridPluginSyncException;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.SOAPBinaryData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.servlet.ServletContext;

public class ServerPluginDistributor {

    private ServletContext servletContext;
    private CLCServerApplicationSession applicationSession;
    /**
     * Null is handled only by reportException. applyPluginOperation dereferences it on every path,
     * so a null proxy ends in a NullPointerException that reportException prints.
     */
    private MasterProxy masterProxy;
    private ServerApplication serverContext;

    public ServerPluginDistributor(MasterProxy masterProxy, ServletContext servletContext, CLCServerApplicationSession applicationSession, ServerApplication serverContext) throws ServiceException {
        this.masterProxy = masterProxy;
        this.servletContext = servletContext;
        this.applicationSession = applicationSession;
        this.serverContext = serverContext;
    }

    public void jobNodeInstallPlugin(File plugin) {
        try {
            SlaveNodeManagerConfiguration clusterI = (SlaveNodeManagerConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);
            // Execution nodes neither sync grids nor fan out; only other server states continue.
            if (clusterI.getServerState().equals(ServerState.EXECUTION_NODE)) return;

            Object gridCfgI = ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_GRID);

            GridConfiguration gridCfg = (GridConfiguration) gridCfgI;
            List<GridPreset> gridPresets = gridCfg.getGridPresets();
            GridDeploymentTool tool = new GridDeploymentTool(serverContext);
            for (GridPreset gridPreset : gridPresets) {
                String gridExecuteablePath = gridPreset.getGridExecuteablePath();
                // getParentFile is null when the path has no directory part. For example "run.sh"
                // gives null and that preset is skipped, while "/opt/grid/run.sh" gives
                // "/opt/grid".
                File gridExeFolder = new File(gridExecuteablePath).getParentFile();
                if (gridExeFolder != null) {
                    try {
                        // Failures are caught per preset, so the remaining grid folders are still
                        // synced. An IOException is printed and a sync exception is logged as a
                        // warning.
                        tool.syncPlugins(gridExeFolder, (ServerPluginManager) serverContext.getPluginManager());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (GridPluginSyncException e) {
                        ServerLoggers.gridLogger.warn("Could not sync plugins for grid worker at " + gridExeFolder.getAbsolutePath(), e);
                    }
                }
            }
            // Wraps the plugin file for transfer. The variable is final so the anonymous callback
            // can capture it.
            final SOAPBinaryData plugindata = new SOAPBinaryData();
            plugindata.dataHandler = new DataHandler(new FileDataSource(plugin));
            plugindata.setDataName(plugin.getName());

            applyPluginOperation(new PluginOperationSetup() {

                @Override
                public void setupParameters(ServerPluginManagementParameters cp) {
                    cp.setOperation(ServerPluginManagementParameters.Operation.INSTALL_PLUGIN);

                    cp.setCpaFileToInstall(plugindata);
                }
            });
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Sends the exception to the master proxy's error collection when a proxy exists, otherwise
     * prints it.
     */
    private void reportException(Exception e) {
        if (masterProxy != null) {
            masterProxy.addException(e);
        } else {
            e.printStackTrace();
        }
    }

    public void jobNodeRemovePlugin(String pluginId) {
        try {
            SlaveNodeManagerConfiguration clusterI = (SlaveNodeManagerConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);
            if (clusterI.getServerState().equals(ServerState.EXECUTION_NODE)) return;

            Object gridCfgI = ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_GRID);

            GridConfiguration gridCfg = (GridConfiguration) gridCfgI;
            List<GridPreset> gridPresets = gridCfg.getGridPresets();
            GridDeploymentTool tool = new GridDeploymentTool(serverContext);
            List<InstallableDescriptor> installedPlugins = serverContext.getPluginManager().getInstalledPlugins();
            Map<String, InstallableDescriptor> id2plugin = new HashMap<String, InstallableDescriptor>();
            for (InstallableDescriptor p : installedPlugins) {
                id2plugin.put(p.getId(), p);
            }
            for (GridPreset gridPreset : gridPresets) {
                String gridExecuteablePath = gridPreset.getGridExecuteablePath();
                File gridExeFolder = new File(gridExecuteablePath).getParentFile();
                if (gridExeFolder != null) {
                    InstallableDescriptor installableDescriptor = id2plugin.get(pluginId);

                    try {
                        // The overload that also takes the plugin id is used for removal.
                        tool.syncPlugins(gridExeFolder, (ServerPluginManager) serverContext.getPluginManager(), pluginId);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (GridPluginSyncException e) {
                        ServerLoggers.gridLogger.warn("Could not sync plugins for grid worker at " + gridExeFolder.getAbsolutePath(), e);
                    }
                }
            }
            applyPluginOperation(new PluginOperationSetup() {

                @Override
                public void setupParameters(ServerPluginManagementParameters cp) {
                    cp.setOperation(ServerPluginManagementParameters.Operation.UNINSTALL_PLUGIN);

                    cp.setPluginToUnInstallId(pluginId);
                }
            });
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * The callback runs before the scope and node id are set, so those two values always target
     * the current node. Non-master states skip the loop but still wait and apply child errors.
     */
    private void applyPluginOperation(PluginOperationSetup callback) throws ServiceException, InterruptedException {
        SlaveNodeManagerConfiguration cfg = (SlaveNodeManagerConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);
        if (cfg.getServerState().equals(ServerState.MASTER_NODE)) {
            List<Node> slavenodes = (List<Node>) (List) cfg.getSlavenodes();
            for (Node node : slavenodes) {
                // The reference is fetched inside the loop, once per slave node.
                ServerCommandReference ref = masterProxy.getFacade().getServerCommandRefLoaded("plugin_management");
                // The cast through Object converts the generic parameters to the plugin-management
                // parameter type.
                ServerPluginManagementParameters cp = (ServerPluginManagementParameters) (Object) ref.getCommandParameters();
                callback.setupParameters(cp);
                cp.setClusterExecutionScope(CommandExecutionScope.ClusterExecutionScope.EXECUTE_DEDICATED_SLAVE_NODE);
                cp.setDedicatedSlaveNodeId(node.getNodeGuid());
                masterProxy.getFacade().execute(ref);
            }
        }
        masterProxy.waitForChildProcessTermination();
        masterProxy.applyChildProcessesErrorsToMaster();
    }

    /**
     * Lets both public methods share the fan-out loop while each supplies only its own operation
     * and target.
     */
    private static interface PluginOperationSetup {

        public void setupParameters(ServerPluginManagementParameters cp);
    }
}
