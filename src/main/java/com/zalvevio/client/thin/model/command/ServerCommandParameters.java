/*
 * Base input for a server command: string parameters, an execution environment, and optional
 * notification and sharing settings.
 */
package com.zalvevio.client.thin.model.command;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;

import java.io.Serializable;
import java.util.HashMap;

public class ServerCommandParameters implements Serializable, CommandExecutionScope, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts null, not NO_SCOPE, so callers checking the scope must handle null as well as the
     * three enum values.
     */
    private CommandExecutionScope.ClusterExecutionScope clusterExecutionScope;
    /**
     * Read through getDedicatedSlaveNodeId as part of CommandExecutionScope; starts null.
     */
    private String dedicatedSlaveNodeId;
    private ServerExecutionEnvironment executionEnvironment;
    /**
     * Starts null, unlike parameters, so a command with no preferences set carries none.
     */
    private NotificationPreferences notificationPreferences;
    /**
     * Declared as the concrete HashMap, so keys are unique and a second put for a key replaces the
     * first value; starts empty.
     */
    private HashMap<String,String> parameters = new HashMap<>();
    /**
     * Starts null until set.
     */
    private SharingPreferences sharingPreferences;

    public ServerCommandParameters() {
    }

    public CommandExecutionScope.ClusterExecutionScope getClusterExecutionScope() {
        return clusterExecutionScope;
    }

    public String getDedicatedSlaveNodeId() {
        return dedicatedSlaveNodeId;
    }

    public ServerExecutionEnvironment getExecutionEnvironment() {
        return executionEnvironment;
    }

    public NotificationPreferences getNotificationPreferences() {
        return notificationPreferences;
    }

    public HashMap<String,String> getParameters() {
        return parameters;
    }

    public SharingPreferences getSharingPreferences() {
        return sharingPreferences;
    }

    public void setClusterExecutionScope(CommandExecutionScope.ClusterExecutionScope clusterExecutionScope) {
        this.clusterExecutionScope = clusterExecutionScope;
    }

    public void setDedicatedSlaveNodeId(String dedicatedSlaveNodeId) {
        this.dedicatedSlaveNodeId = dedicatedSlaveNodeId;
    }

    public void setExecutionEnvironment(ServerExecutionEnvironment executionEnvironment) {
        this.executionEnvironment = executionEnvironment;
    }

    public void setNotificationPreferences(NotificationPreferences notificationPreferences) {
        this.notificationPreferences = notificationPreferences;
    }

    public void setParameters(HashMap<String,String> parameters) {
        this.parameters = parameters;
    }

    public void setSharingPreferences(SharingPreferences sharingPreferences) {
        this.sharingPreferences = sharingPreferences;
    }
}
