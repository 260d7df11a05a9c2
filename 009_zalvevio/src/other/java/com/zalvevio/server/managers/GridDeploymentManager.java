/*
 * Deploys grid executable directories described by the grid configuration module through a
 * GridDeploymentTool. The constructor deploys every preset's directory at startup and only then
 * registers ConfigurationChangeListener, so later grid changes are handled by the listener rather
 * than by another full pass. At startup each directory is the parent of a preset's executable
 * path, and each distinct directory is deployed once. On a change, each preset path is first
 * rewritten to end in a fixed file name, and only directories that do not yet exist are deployed.
 * Sync failures are logged as warnings, and other I/O errors do not stop the loop.
 */
package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.ServerSession;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.grid.GridDeploymentTool;
import com.zalvevio.server.grid.GridPluginSyncException;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class GridDeploymentManager {

    private GridDeploymentTool deploymentTool;
	private static final Logger logger = ServerLoggers.serverGrandchildLogger;
    /**
     * messages[1] is the trace line written at the start of deployAllPresets, and messages[0]
     * prefixes the warning for a directory that fails to sync.
     */
    private static final String[] messages = { decode(""), decode("") };

    public GridDeploymentManager(ServerSession serverSession) {
        deploymentTool = new GridDeploymentTool(serverSession);
        deployAllPresets();
        ConfigurationChangeListener configChangeListener = new ConfigurationChangeListener();
        ServerConfigurationHelper.getHelper().addListener(configChangeListener);
    }

    private void deployAllPresets() {
        boolean flowFlag = SafeFileManager.flowFlag;
        logger.trace(messages[1]);
        try {
            ServerConfigurationHelper.getHelper();
            GridConfiguration gridConfig = (GridConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_GRID);

            // Tracks deployed directories so that presets sharing a parent deploy it only once;
            // for example, /opt/grid/a.sh and /opt/grid/b.sh both map to /opt/grid. A directory is
            // added only after deployFull succeeds, so after a failure the next preset with the
            // same directory tries again.
            Set deployedExecuteables = new HashSet();
            for (Object gridPreset1 : gridConfig.getGridPresets()) {
                GridPreset gridPreset = (GridPreset) gridPreset1;
                File executableFile = getPresetDirectory(gridPreset);
                if (flowFlag) {
                    return;
                }
                try {
                    if (executableFile != null && !deployedExecuteables.contains(executableFile)) {
                        this.deploymentTool.deployFull(executableFile);
                        deployedExecuteables.add(executableFile);
                    }
                } catch (GridPluginSyncException e) {
                    // executableFile is non-null here, because deployFull is reached only after
                    // the null check.
                    logger.warn(messages[0] + executableFile.getAbsolutePath(), e);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (ServiceException e) {
            // If the grid configuration cannot be read, no preset is deployed and the error is
            // only printed.
            e.printStackTrace();
        }
    }

    private File getPresetDirectory(GridPreset gridPreset) {
        // getParentFile returns null for a bare file name such as run.sh, and both callers skip a
        // null directory.
        return new File(gridPreset.getGridExecuteablePath()).getParentFile();
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    private class ConfigurationChangeListener implements ServerConfigurationChangeListener {

        /**
         * texts[1] is the file name that every preset path must end with, and texts[0] prefixes
         * the warning for a failed deployment.
         */
        private static final String[] texts = { decodeText(""), decodeText("") };

        @Override
        public ServerConfigurationModule getCallBackModuleOfInterest() {
            return ServerConfigurationModule.SUBSYSTEM_GRID;
        }

        @Override
        public void serverConfigurationChange(ServerConfiguration oldConf, ServerConfiguration newConf, CLCServerApplicationSession session) throws ServiceException {
            boolean flowFlag = SafeFileManager.flowFlag;
            GridConfiguration newGridConfiguration = (GridConfiguration) newConf;
            for (GridPreset gridPreset : (List<GridPreset>) (List) newGridConfiguration.getGridPresets()) {
                File gridExecuteableFile = new File(gridPreset.getGridExecuteablePath());
                File directory = gridExecuteableFile;
                if (!flowFlag) {
                    if (!gridExecuteableFile.getName().equals(texts[1])) {
                        // A path not already ending in the fixed name gets that name appended as a
                        // child, so /opt/grid becomes /opt/grid plus the name, and its parent is
                        // /opt/grid again. This rewrites the preset objects inside the new
                        // configuration passed in.
                        gridPreset.setGridExecuteablePath(new File(gridExecuteableFile, texts[1]).getAbsolutePath());
                    }
                    directory = getPresetDirectory(gridPreset);
                }
                if (flowFlag || directory != null) {
                    // Only missing directories are deployed on a change. Existing ones are left
                    // untouched, unlike the startup pass, which deploys every distinct directory.
                    if (!directory.exists()) {
                        try {
                            deploymentTool.deployFull(directory);
                        } catch (GridPluginSyncException e) {
                            logger.warn(texts[0] + directory.getAbsolutePath(), e);
                        } catch (IOException e) {
                            // I/O failures are ignored here
                        }
                    }

                }
                if (flowFlag) {
                    break;
                }
            }
        }

        /**
         * Nothing is undone when a change fails: directories already deployed and rewritten preset
         * paths stay as they are.
         */
        @Override
        public void serverConfigurationChangeFailed(ServerConfiguration serverConfiguration, ServerConfiguration serverConfiguration1, CLCServerApplicationSession session) {
        }

        /**
         * Decodes an obfuscated string constant.
         */
        private static String decodeText(String encoded) {
            // Uses the same position-keyed XOR as decode with a different cycle of keys; for
            // example, position 3 gives 3 % 5 = 3 and key 75.
            char[] chars = encoded.toCharArray();
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 42;
                        break;
                    case 1:
                        key = 58;
                        break;
                    case 2:
                        key = 86;
                        break;
                    case 3:
                        key = 75;
                        break;
                    default:
                        key = 17;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            return new String(chars).intern();
        }
    }
}
