/*
 * Describes one algorithm channel by five strings; subclasses add input or output object
 * references.
 */
package com.zalvevio.client.thin.model.command.algo;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ServerAlgoChannel implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String classKey;
    private String description;
    /**
     * Multiplicity is held as text.
     */
    private String multiplicity;
    private String name;
    private String outputType;

    public ServerAlgoChannel() {
    }

    /**
     * Copies only the five base fields from an output channel; its object-reference lists, output
     * info, and persisted subset are left behind.
     */
    public ServerAlgoChannel(ServerAlgoChannelOutput other) {
        setClassKey(other.getClassKey());
        setDescription(other.getDescription());
        setMultiplicity(other.getMultiplicity());
        setName(other.getName());
        setOutputType(other.getOutputType());
    }

    public String getClassKey() {
        return classKey;
    }

    public String getDescription() {
        return description;
    }

    public String getMultiplicity() {
        return multiplicity;
    }

    public String getName() {
        return name;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setClassKey(String classKey) {
        this.classKey = classKey;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMultiplicity(String multiplicity) {
        this.multiplicity = multiplicity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }
}
