/*
 * Groups, for one element parameter, the reference objects it points to, with equality over the
 * element id, key id, reference mode and object list. The copy constructor copies each reference
 * object, and equals and hashCode read the list through its getter, so a null list and an empty
 * list compare and hash alike.
 */
package com.zalvevio.api.clc.workflows.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The data objects that one parameter (keyId) of one workflow element (elementId) refers to, and
 * how they travel with the workflow (referenceTyp, the name of a reference data mode).
 */
public class WorkflowReferenceData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String elementId;
    private String keyId;
    private String referenceTyp;
    /**
     * Starts empty; setReferenceObjects may store null or the caller's own list, which the getter
     * returns as it is or replaces with an empty list.
     */
    private List<WorkflowReferenceObject> referenceObjects = new ArrayList<WorkflowReferenceObject>();

    public WorkflowReferenceData() {
    }

    /**
     * A copy with copies of the reference objects.
     */
    public WorkflowReferenceData(WorkflowReferenceData other) {
        this.elementId = other.elementId;
        this.keyId = other.keyId;
        this.referenceTyp = other.referenceTyp;
        this.referenceObjects = new ArrayList<WorkflowReferenceObject>();
        // Reads the original's list through its getter, so a null list there gives an empty list
        // in the copy instead of a NullPointerException; as a side effect the original's field
        // becomes an empty list.
        for (WorkflowReferenceObject object : other.getReferenceObjects()) {
            this.referenceObjects.add(new WorkflowReferenceObject(object));
        }
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getReferenceTyp() {
        return referenceTyp;
    }

    public void setReferenceTyp(String referenceTyp) {
        this.referenceTyp = referenceTyp;
    }

    public List<WorkflowReferenceObject> getReferenceObjects() {
        if (referenceObjects == null) {
            referenceObjects = new ArrayList<WorkflowReferenceObject>();
        }
        return referenceObjects;
    }

    public void setReferenceObjects(List<WorkflowReferenceObject> referenceObjects) {
        this.referenceObjects = referenceObjects;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WorkflowReferenceData other = (WorkflowReferenceData) obj;
        // List equality keeps order: the same objects in another order make two entries unequal.
        return Objects.equals(elementId, other.elementId) && Objects.equals(keyId, other.keyId)
                && Objects.equals(referenceTyp, other.referenceTyp) && Objects.equals(getReferenceObjects(), other.getReferenceObjects());
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, using the list's order-dependent hash
        // and each object's hashCode, so equal entries always hash alike.
        return Objects.hash(elementId, keyId, referenceTyp, getReferenceObjects());
    }

    @Override
    public String toString() {
        return "WorkflowReferenceData [elementId=" + elementId + ", keyId=" + keyId + ", referenceTyp=" + referenceTyp + ", referenceObjects=" + referenceObjects + "]";
    }
}
