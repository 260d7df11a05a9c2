/*
 * Describes one node of a workflow as data: identifying and descriptive strings, the command it
 * runs, a version, input and output flags, its parameters, and two String-keyed maps, one to a
 * WorkflowRole and one to a String. The copy constructor gives the copy its own parameter object
 * and maps, so changes to them stay out of the original. The two map getters create empty maps in
 * place of null, while getParameters returns null as stored.
 */
package com.zalvevio.api.clc.workflows.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable form of a workflow element.
 */
public class WorkflowElementBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String classKey;
    private String name;
    private String description;
    private String commandId;
    private String serverCommandName;
    private double version;
    /**
     * input and output can both be true at once; isInternal is true only when both are false.
     */
    private boolean input;
    private boolean output;
    private WorkflowElementBeanParameter parameters;
    /**
     * Unlike the collections of WorkflowBean these maps start as null and stay so until a getter
     * creates them or a setter fills them.
     */
    private Map<String, WorkflowRole> parameterByRole;
    private Map<String, String> parameterNames;

    public WorkflowElementBean() {
    }

    /**
     * A copy; the parameters are copied with createCopy and the maps are new maps.
     */
    public WorkflowElementBean(WorkflowElementBean other) {
        this.id = other.id;
        this.classKey = other.classKey;
        this.name = other.name;
        this.description = other.description;
        this.commandId = other.commandId;
        this.serverCommandName = other.serverCommandName;
        this.version = other.version;
        this.input = other.input;
        this.output = other.output;
        // Which createCopy runs depends on the runtime subclass of the parameter object; a null
        // parameters field stays null.
        this.parameters = other.parameters == null ? null : other.parameters.createCopy();
        // The new HashMap copies the entries, and since the keys and values are Strings and enum
        // constants, the copy shares nothing mutable with the original.
        this.parameterByRole = other.parameterByRole == null ? null : new HashMap<String, WorkflowRole>(other.parameterByRole);
        this.parameterNames = other.parameterNames == null ? null : new HashMap<String, String>(other.parameterNames);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClassKey() {
        return classKey;
    }

    public void setClassKey(String classKey) {
        this.classKey = classKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public String getServerCommandName() {
        return serverCommandName;
    }

    public void setServerCommandName(String serverCommandName) {
        this.serverCommandName = serverCommandName;
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    public boolean isOutput() {
        return output;
    }

    public void setOutput(boolean output) {
        this.output = output;
    }

    /**
     * An element that is neither a workflow input nor a workflow output.
     */
    public boolean isInternal() {
        return !input && !output;
    }

    /**
     * No lazy creation here, unlike the two map getters, so callers must handle null.
     */
    public WorkflowElementBeanParameter getParameters() {
        return parameters;
    }

    public void setParameters(WorkflowElementBeanParameter parameters) {
        this.parameters = parameters;
    }

    public Map<String, WorkflowRole> getParameterByRole() {
        if (parameterByRole == null) {
            parameterByRole = new HashMap<String, WorkflowRole>();
        }
        return parameterByRole;
    }

    /**
     * Stores the caller's map itself; a null is replaced by an empty map on the next
     * getParameterByRole.
     */
    public void setParameterByRole(Map<String, WorkflowRole> parameterByRole) {
        this.parameterByRole = parameterByRole;
    }

    public Map<String, String> getParameterNames() {
        if (parameterNames == null) {
            parameterNames = new HashMap<String, String>();
        }
        return parameterNames;
    }

    public void setParameterNames(Map<String, String> parameterNames) {
        this.parameterNames = parameterNames;
    }

    @Override
    public String toString() {
        return "WorkflowElementBean [id=" + id + ", name=" + name + ", classKey=" + classKey + "]";
    }
}
