/*
 * Holds a workflow as plain serializable data: identifying strings, two version numbers, and four
 * collections of element and connection beans. Connections point at element beans by object
 * reference, so the copy constructor gives the copy new collections but keeps the same bean
 * instances, and those references still match the copy's elements. Each collection getter puts an
 * empty list in place of null and returns the stored collection itself, so changes made through a
 * getter change the bean.
 */
package com.zalvevio.api.clc.workflows.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Serializable form of a workflow: its elements, inputs, outputs and the connections between them.
 */
public class WorkflowBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String classKey;
    private String name;
    private String description;
    private String buildId;
    /**
     * Both version numbers are doubles and stay 0.0 until set.
     */
    private double version;
    private double apiVersion;
    /**
     * Initialized here so a bean made with the no-argument constructor starts with empty, mutable
     * lists; a setter may still store null, which the matching getter then undoes.
     */
    private Collection<WorkflowElementBean> workflowElements = new ArrayList<WorkflowElementBean>();
    private Collection<WorkflowElementBean> workflowInputs = new ArrayList<WorkflowElementBean>();
    private Collection<WorkflowElementBean> workflowOutputs = new ArrayList<WorkflowElementBean>();
    private Collection<WorkflowConnectionBean> workflowConnections = new ArrayList<WorkflowConnectionBean>();

    public WorkflowBean() {
    }

    /**
     * A copy with its own lists; the element and connection beans in them are the same instances
     * as in the original.
     */
    public WorkflowBean(WorkflowBean other) {
        this.id = other.id;
        this.classKey = other.classKey;
        this.name = other.name;
        this.description = other.description;
        this.buildId = other.buildId;
        this.version = other.version;
        this.apiVersion = other.apiVersion;
        // Reads through the getters, so a null collection in the original becomes an empty list in
        // the copy instead of a NullPointerException from the ArrayList constructor; each copy is
        // an ArrayList whatever type the original held.
        this.workflowElements = new ArrayList<WorkflowElementBean>(other.getWorkflowElements());
        this.workflowInputs = new ArrayList<WorkflowElementBean>(other.getWorkflowInputs());
        this.workflowOutputs = new ArrayList<WorkflowElementBean>(other.getWorkflowOutputs());
        this.workflowConnections = new ArrayList<WorkflowConnectionBean>(other.getWorkflowConnections());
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

    public String getBuildId() {
        return buildId;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public double getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(double apiVersion) {
        this.apiVersion = apiVersion;
    }

    public Collection<WorkflowElementBean> getWorkflowElements() {
        // Replaces null on read so callers can always iterate or add; the other three collection
        // getters use the same check.
        if (workflowElements == null) {
            workflowElements = new ArrayList<WorkflowElementBean>();
        }
        return workflowElements;
    }

    /**
     * Stores the caller's collection itself, not a copy, so later changes by the caller show in
     * the bean; null is accepted and turned into an empty list by the getter.
     */
    public void setWorkflowElements(Collection<WorkflowElementBean> workflowElements) {
        this.workflowElements = workflowElements;
    }

    public Collection<WorkflowElementBean> getWorkflowInputs() {
        if (workflowInputs == null) {
            workflowInputs = new ArrayList<WorkflowElementBean>();
        }
        return workflowInputs;
    }

    public void setWorkflowInputs(Collection<WorkflowElementBean> workflowInputs) {
        this.workflowInputs = workflowInputs;
    }

    public Collection<WorkflowElementBean> getWorkflowOutputs() {
        if (workflowOutputs == null) {
            workflowOutputs = new ArrayList<WorkflowElementBean>();
        }
        return workflowOutputs;
    }

    public void setWorkflowOutputs(Collection<WorkflowElementBean> workflowOutputs) {
        this.workflowOutputs = workflowOutputs;
    }

    public Collection<WorkflowConnectionBean> getWorkflowConnections() {
        if (workflowConnections == null) {
            workflowConnections = new ArrayList<WorkflowConnectionBean>();
        }
        return workflowConnections;
    }

    public void setWorkflowConnections(Collection<WorkflowConnectionBean> workflowConnections) {
        this.workflowConnections = workflowConnections;
    }

    @Override
    public String toString() {
        // The collections are left out, so the text does not grow with the size of the workflow.
        return "WorkflowBean [id=" + id + ", name=" + name + ", version=" + version + "]";
    }
}
