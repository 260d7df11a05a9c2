/*
 * Parameters for a plugin management command. They choose an Operation and carry a binary file
 * named cpaFileToInstall and a plugin id named pluginToUnInstallId. Nothing here checks that the
 * field matching the chosen operation is set, and every field is null until set.
 */
package com.zalvevio.client.thin.model.command.plugin;

import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;

import java.io.Serializable;

public class ServerPluginManagementParameters extends ServerCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private ThinBinaryData cpaFileToInstall;
    private ServerPluginManagementParameters.Operation operation;
    private String pluginToUnInstallId;

    public ServerPluginManagementParameters() {
    }

    public ThinBinaryData getCpaFileToInstall() {
        return cpaFileToInstall;
    }

    public ServerPluginManagementParameters.Operation getOperation() {
        return operation;
    }

    public String getPluginToUnInstallId() {
        return pluginToUnInstallId;
    }

    public void setCpaFileToInstall(ThinBinaryData cpaFileToInstall) {
        this.cpaFileToInstall = cpaFileToInstall;
    }

    public void setOperation(ServerPluginManagementParameters.Operation operation) {
        this.operation = operation;
    }

    public void setPluginToUnInstallId(String pluginToUnInstallId) {
        this.pluginToUnInstallId = pluginToUnInstallId;
    }

    /**
     * RELOAD_PLUGINS has no matching field; neither cpaFileToInstall nor pluginToUnInstallId pairs
     * with it.
     */
    public enum Operation {
        INSTALL_PLUGIN, UNINSTALL_PLUGIN, RELOAD_PLUGINS;
    }
}
