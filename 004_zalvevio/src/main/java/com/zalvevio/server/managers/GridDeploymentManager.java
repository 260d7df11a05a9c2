/*
 * Deploys grid workers into the directory that holds each grid preset's worker executable, first
 * in the constructor and again each time the grid configuration changes. The constructor deploys,
 * then registers a listener for the grid module; an execution node deploys nothing on either path.
 * On a change, the listener normalizes each preset's executable path and rejects presets whose
 * shared work directory or executable resolves inside the server's working directory, or whose
 * native library path does not exist, before deploying the presets. A failed deployment is logged
 * and does not stop the presets after it.
 */
package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerApplication;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.grid.GridDeploymentTool;
import com.zalvevio.server.grid.GridPluginSyncException;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class GridDeploymentManager {
    /**
     * One tool, built from the server application, serves both the startup deployment and the
     * listener's redeployments.
     */
    private GridDeploymentTool deploymentTool;
    private static final Logger logger = ServerLoggers.gridLogger;

    public GridDeploymentManager(ServerApplication serverApplication) {
        this.deploymentTool = new GridDeploymentTool(serverApplication);
        // Runs before the listener is registered, so this first pass uses the grid configuration
        // present at construction.
        deployGridWorkers();

        // The inner listener shares this manager's deployment tool.
        ConfigurationChangeListener listener = new ConfigurationChangeListener();
        ServerConfigurationHelper.getHelper().addListener(listener);
    }

    /**
     * Deploys a grid worker for all grid presets, unless this server is an execution node.
     */
    private void deployGridWorkers() {
        try {
            logger.trace("(Re)deploying grid workers");
            // The server state is read on each call, so a node that is an execution node at this
            // moment deploys nothing.
            if (SlaveNodeManagerImpl.getInstance().getServerState() != ServerState.EXECUTION_NODE) {
                ServerConfigurationHelper serverConfigurationHelper = ServerConfigurationHelper.getHelper();
                GridConfiguration gridConfiguration = (GridConfiguration) serverConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_GRID);

                // Directories already deployed in this pass, so presets sharing a directory deploy
                // it once; e.g. /opt/grid/clcgridworker and /opt/grid/tool both map to /opt/grid.
                // Only successful deploys are added, so a directory that failed is tried again for
                // the next preset naming it.
                Set<File> gridPresetDirs = new HashSet<>();
                for (GridPreset preset : gridConfiguration.getGridPresets()) {
                    File presetDir = presetDirectory(preset);
                    // presetDirectory gives null when the executable path has no parent, such as a
                    // bare "clcgridworker"; such presets are skipped.
                    if (presetDir != null && !gridPresetDirs.contains(presetDir)) {
                        try {
                            deploymentTool.deployFull(presetDir);
                            gridPresetDirs.add(presetDir);
                        } catch (GridPluginSyncException e) {
                            logger.warn("Could not deploy grid worker at " + presetDir.getAbsolutePath(), e);
                        } catch (IOException e) {
                            logger.warn("Could not deploy grid worker at " + presetDir.getAbsolutePath(), e);
                        }
                    }
                }
            }
        } catch (ServiceException e) {
            // A ServiceException from reading the server state or the configuration ends the whole
            // pass; it is only logged.
            logger.warn("Could not read grid onfiguration", e);
        }
    }

    private File presetDirectory(GridPreset preset) {
        // The worker's directory is the parent of the executable path, e.g.
        // /opt/grid/clcgridworker gives /opt/grid.
        return new File(preset.getGridExecuteablePath()).getParentFile();
    }

    private class ConfigurationChangeListener implements ServerConfigurationChangeListener {
        @Override
        public ServerConfigurationModule getCallBackModuleOfInterest() {
            return ServerConfigurationModule.SUBSYSTEM_GRID;
        }

        @Override
        public void serverConfigurationChange(ServerConfiguration oldConfiguration, ServerConfiguration newConfiguration, CLCServerApplicationSession session) throws ServiceException {
            // On an execution node the new configuration is accepted unchanged and nothing is
            // deployed.
            if (SlaveNodeManagerImpl.getInstance().getServerState() == ServerState.EXECUTION_NODE) {
                return;
            }

            GridConfiguration configuration = (GridConfiguration) newConfiguration;
            List<GridPreset> presets = configuration.getGridPresets();

            // Verify that the directories specified in the grid configuration are outside the server installation:
            final String serverInstallationFolder = System.getProperty("user.dir", "");

            if (serverInstallationFolder != null) {
                String serverInstallationCanonicalName = null;
                try {
                    // Canonical paths resolve ".." and symbolic links, so a path such as
                    // /srv/app/../app/work compares as /srv/app/work.
                    serverInstallationCanonicalName = new File(serverInstallationFolder).getCanonicalPath();

                    for (GridPreset preset : presets) {
                        // Fix the worker executable. If the path does not name the grid worker,
                        // it is taken as a directory and the grid worker exe is appended:
                        File executionFile = new File(preset.getGridExecuteablePath());
                        // A path that does not end in the worker name is taken as a directory,
                        // e.g. /opt/grid becomes /opt/grid/clcgridworker; the preset in the new
                        // configuration is changed in place.
                        if (!executionFile.getName().equals("clcgridworker")) {
                            preset.setGridExecuteablePath(new File(executionFile, "clcgridworker").getAbsolutePath());
                        }
                        String tmpdirCanonicalName = null;
                        String exefileCanonicalName = null;
                        tmpdirCanonicalName = new File(preset.getGridSharedWorkDir()).getCanonicalPath();
                        exefileCanonicalName = new File(preset.getGridExecuteablePath()).getCanonicalPath();
                        // A thrown ServiceException leaves the listener before any deployment, so
                        // no preset in this change is deployed.
                        if (tmpdirCanonicalName.startsWith(serverInstallationCanonicalName)) {
                            throw new ServiceException("Shared work directory '" + preset.getGridSharedWorkDir() + "' of grid preset '" + preset.getPresetName() + "' is located in the server installation directory. '" +
                                    serverInstallationCanonicalName + "'. This is not allowed.");
                        }
                        if (exefileCanonicalName.startsWith(serverInstallationCanonicalName)) {
                            throw new ServiceException("Grid worker deployment directory '" + preset.getGridExecuteablePath() + "' of grid preset '" + preset.getPresetName() + "' is located in the server installation directory. '" +
                                    serverInstallationCanonicalName + "'. This is not allowed.");

                        }
                        // Runs after both directory checks, so each preset reports only the first
                        // problem found.
                        checkNativePath(preset); // throws exception if path is invalid.
                    }
                } catch (IOException cause) {
                    // If a path cannot be resolved, the remaining checks are skipped.
                }
            }

            // Reached only when no check threw; unlike the startup pass there is no set of
            // deployed directories here, so presets sharing a directory each trigger a deployment.
            for (GridPreset preset : presets) {
                File presetDir = presetDirectory(preset);
                try {
                    deploymentTool.deployFull(presetDir);
                } catch (GridPluginSyncException e) {
                    logger.warn("Could not deploy grid worker at " + presetDir.getAbsolutePath(), e);
                } catch (IOException e) {
                    logger.warn("Could not deploy grid worker at " + presetDir.getAbsolutePath(), e);
                }
            }
        }

        /**
         * A failed configuration change leaves any deployment already done in place.
         */
        @Override
        public void serverConfigurationChangeFailed(ServerConfiguration oldConfiguration, ServerConfiguration newConfiguration, CLCServerApplicationSession session) {

        }
    }

    /**
     * Checks that the native library path is valid, and if not, throws an exception.
     *
     * @param preset  Grid preset whose DRMAA native library path is checked.
     * @throws ServiceException if path is invalid.
     */
    public static void checkNativePath(GridPreset preset) throws ServiceException {
         final String nativePath = preset.getDrmaaNativeLibPath();

        final String invalidInteractionMessage = "The Native library path '" + nativePath + "' could not be resolved. Please check that the server has access to this file.";
        Path p = null;
        boolean missing;
        try {
            // Paths.get throws for a null or malformed string; the broad catch turns that into a
            // ServiceException carrying the cause's message.
            p = Paths.get(nativePath);
            // Files.exists also returns false when existence cannot be determined, so an
            // unreadable path is reported as missing.
            missing = !Files.exists(p);
        } catch (Exception cause) {
            throw new ServiceException(invalidInteractionMessage + " (" + cause.getMessage() + ")");
        }
        if(missing)
            throw new ServiceException(invalidInteractionMessage);
    }
}
