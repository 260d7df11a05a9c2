/*
 * Holds four strings naming one data object a workflow refers to, with value semantics, so
 * instances can serve as list elements compared by WorkflowReferenceData.
 */
package com.zalvevio.api.clc.workflows.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * One data object a workflow refers to: its name, where it is to be found (location), its path and the organism
 * it belongs to (null when none is named). Equal when all four are equal.
 */
public class WorkflowReferenceObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String location;
    private String path;
    private String organism;

    public WorkflowReferenceObject() {
    }

    /**
     * All four fields are immutable Strings, so copying the references gives a fully separate
     * copy.
     */
    public WorkflowReferenceObject(WorkflowReferenceObject other) {
        this.name = other.name;
        this.location = other.location;
        this.path = other.path;
        this.organism = other.organism;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOrganism() {
        return organism;
    }

    public void setOrganism(String organism) {
        this.organism = organism;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals an instance
        // of this class, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WorkflowReferenceObject other = (WorkflowReferenceObject) obj;
        return Objects.equals(name, other.name) && Objects.equals(location, other.location) && Objects.equals(path, other.path)
                && Objects.equals(organism, other.organism);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts nulls, so an object with no organism still hashes; the fields are
        // mutable, so changing one while the object sits in a HashSet or as a map key hides it
        // from lookups there.
        return Objects.hash(name, location, path, organism);
    }

    @Override
    public String toString() {
        return "WorkflowReferenceObject [name=" + name + ", location=" + location + ", path=" + path + ", organism=" + organism + "]";
    }
}
