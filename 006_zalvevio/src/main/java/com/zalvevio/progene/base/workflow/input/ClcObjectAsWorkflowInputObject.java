/*
 * Wraps a ClcObject as a workflow input of type CLC_OBJECT, and takes its name from that object.
 * Equality and hashing follow the wrapped object, so two wrappers of equal objects count as the
 * same input in sets and maps. getName and toString both read the object's name, so they throw
 * NullPointerException when the wrapper holds null, even though equals and hashCode accept a null
 * object.
 */
package com.zalvevio.progene.base.workflow.input;

import com.zalvevio.api.free.datatypes.ClcObject;

public class ClcObjectAsWorkflowInputObject implements WorkflowInputObject {

    private final ClcObject object;

    public ClcObjectAsWorkflowInputObject(ClcObject object) {
        this.object = object;
    }

    public ClcObject getObject() {
        return object;
    }

    @Override
    public String getName() {
        return object.getName();
    }

    @Override
    public WorkflowInputObjectType getType() {
        return WorkflowInputObjectType.CLC_OBJECT;
    }

    /**
     * Standard to string method.
     */
    @Override
    public String toString() {
        return this.object.getName();
    }

    /**
     * Standard hash code based on object field.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((object == null) ? 0 : object.hashCode());
        return result;
    }

    /**
     * Standard equals method based on object field.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClcObjectAsWorkflowInputObject other = (ClcObjectAsWorkflowInputObject) obj;
        if (object == null) {
            if (other.object != null)
                return false;
        } else if (!object.equals(other.object))
            return false;
        return true;
    }
}
