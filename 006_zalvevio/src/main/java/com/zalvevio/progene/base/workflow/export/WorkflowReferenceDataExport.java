/*
 * Ties a workflow element and an object key to the reference data and objects exported for them,
 * plus the type of those objects and a data mode. The constructor writes the key's unique key and
 * the element's unique id into the passed reference data, so that object is changed by
 * construction. Equality and hashing depend only on element and key. The data mode is set
 * separately and stays null until setDataMode is called.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.export.WorkflowInstallationExportable;
import com.zalvevio.api.clc.workflow.util.WorkflowReferenceDataMode;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public class WorkflowReferenceDataExport implements WorkflowInstallationExportable {

    private final WorkflowElement element;
    private final ClcObjectKey key;
    private final WorkflowReferenceData referenceData;
    private final List<ClcObject> clcObjects;
    private final ObjectsType objectsType;
    /**
     * The only mutable field; it is not part of equals or hashCode.
     */
    private WorkflowReferenceDataMode dataMode;

    public WorkflowReferenceDataExport (
        final WorkflowElement element, final ClcObjectKey key,
        final WorkflowReferenceData referenceData, final List<ClcObject> clcObjects,
        final ObjectsType objectsType) {

        this.element = element;
        this.key = key;
        this.referenceData = referenceData;
        this.clcObjects = clcObjects;
        this.objectsType = objectsType;
        // This changes the caller's referenceData object; a null key or element throws
        // NullPointerException here.
        referenceData.setKeyId(key.getUniqueKey());
        referenceData.setElementId(element.getUniqueId());
    }

    public void setDataMode (WorkflowReferenceDataMode dataMode) {
        this.dataMode = dataMode;
    }

    /**
     * Get export mode.
     *
     * @return {@link WorkflowReferenceDataMode}
     */
    @Override
    public WorkflowReferenceDataMode getDataMode () {
        return dataMode;
    }

    @Override
    public List<ClcObject> getClcObjects () {
        return clcObjects;
    }

    public WorkflowElement getElement () {
        return element;
    }

    public ClcObjectKey getKey () {
        return key;
    }

    public ObjectsType getObjectsType () {
        return objectsType;
    }

    @Override
    public WorkflowReferenceData getWorkflowReferenceData () {
        // A new WorkflowReferenceData is created from the stored data on every call.
        return new WorkflowReferenceData(referenceData);
    }

    public enum ObjectsType {
        DOWNLOADED_REFERENCES,
        OTHER
    }

    /**
     * Hashes the element's unique id and the key's unique key, the same two values the constructor
     * writes into the reference data; the objects, objects type and data mode are left out, as
     * they are in equals.
     */
    @Override
    public int hashCode () {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((element == null) ? 0 : element.getUniqueId().hashCode());
        result = prime * result + ((key == null) ? 0 : key.getUniqueKey().hashCode());
        return result;
    }

    @Override
    public boolean equals (Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WorkflowReferenceDataExport other = (WorkflowReferenceDataExport) obj;
        if (element == null) {
            if (other.element != null)
                return false;
        } else if (!element.equals(other.element))
            return false;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        return true;
    }
}
