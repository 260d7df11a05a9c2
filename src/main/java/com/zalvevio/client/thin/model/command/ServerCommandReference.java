/*
 * Describes a server command by id, name, version, and description, and links the output and
 * parameter objects the command uses.
 */
package com.zalvevio.client.thin.model.command;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ServerCommandReference implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts null; holds an output object that stands for the command's output type.
     */
    private ServerCommandOutput commandOutputType;
    private String description;
    private String id;
    private String name;
    /**
     * A primitive double, so it reads 0.0 until set.
     */
    private double version;
    private boolean masterCommand;
    private ServerCommandParameters commandParameters;

    public ServerCommandReference() {
    }

    public ServerCommandOutput getCommandOutputType() {
        return commandOutputType;
    }

    /**
     * Returns the stored parameters cast to whatever subtype the caller asks for. Because of
     * erasure the cast is not checked here: `ServerCommandAlgoParameters p =
     * ref.getCommandParameters();` returns the stored object and fails with ClassCastException at
     * the assignment if it is a plain ServerCommandParameters.
     */
    @SuppressWarnings("unchecked")
    public <P extends ServerCommandParameters> P getCommandParameters() {
        return (P) commandParameters;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getVersion() {
        return version;
    }

    public boolean isMasterCommand() {
        return masterCommand;
    }

    public void setCommandOutputType(ServerCommandOutput commandOutputType) {
        this.commandOutputType = commandOutputType;
    }

    public void setCommandParameters(ServerCommandParameters commandParameters) {
        this.commandParameters = commandParameters;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMasterCommand(boolean masterCommand) {
        this.masterCommand = masterCommand;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(double version) {
        this.version = version;
    }
}
