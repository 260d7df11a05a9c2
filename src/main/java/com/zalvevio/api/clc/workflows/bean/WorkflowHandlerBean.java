/*
 * Describes one channel of an element as data: an id, a list of type names, name and description,
 * a multiplicity string, a modifying flag and a connected type. Unlike the other beans, getTypes
 * returns the stored list or null without creating one, and getType picks a single type from it.
 */
package com.zalvevio.api.clc.workflows.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable form of a workflow handler (an input or output channel of an element).
 */
public class WorkflowHandlerBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * May be null or empty; getType treats both the same, and the copy constructor keeps null as
     * null.
     */
    private List<String> types;
    private String name;
    private String description;
    private String multiplicity;
    private boolean modifying;
    private String connectedType;

    public WorkflowHandlerBean() {
    }

    /**
     * Copies the types list into a new ArrayList so the copy can be edited apart from the
     * original; the other fields are Strings or a boolean and are copied as they are.
     */
    public WorkflowHandlerBean(WorkflowHandlerBean other) {
        this.id = other.id;
        this.types = other.types == null ? null : new ArrayList<String>(other.types);
        this.name = other.name;
        this.description = other.description;
        this.multiplicity = other.multiplicity;
        this.modifying = other.modifying;
        this.connectedType = other.connectedType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    /**
     * @return the first of the types the handler takes, or null when it has none
     */
    public String getType() {
        // For example types ["a", "b"] gives "a", and null or [] gives null, so the order of the
        // list decides which type is returned.
        return types == null || types.isEmpty() ? null : types.get(0);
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

    public String getMultiplicity() {
        return multiplicity;
    }

    public void setMultiplicity(String multiplicity) {
        this.multiplicity = multiplicity;
    }

    public boolean isModifying() {
        return modifying;
    }

    public void setModifying(boolean modifying) {
        this.modifying = modifying;
    }

    public String getConnectedType() {
        return connectedType;
    }

    public void setConnectedType(String connectedType) {
        this.connectedType = connectedType;
    }

    @Override
    public String toString() {
        return "WorkflowHandlerBean [id=" + id + ", name=" + name + ", types=" + types + "]";
    }
}
