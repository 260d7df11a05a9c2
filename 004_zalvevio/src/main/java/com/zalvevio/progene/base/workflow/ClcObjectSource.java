/*
 * Wraps a ClcObject as a WorkflowSource of kind CLC_OBJECT, and takes both its name and its string
 * form from the wrapped object. Equality and hash code depend only on the wrapped object. Two
 * sources over equal objects therefore count as the same key in a map or set.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.free.datatypes.ClcObject;

public class ClcObjectSource implements WorkflowSource {
    
    public ClcObjectSource(ClcObject clcObject) {
        this.clcObject = clcObject;
    }
    
    public ClcObject getClcObject() {
        return clcObject;
    }
    
    @Override
    public String getName() {
        return clcObject.getName();
    }
    
    @Override
    public SourceType getSource() {
        return SourceType.CLC_OBJECT;
    }
    

    @Override
    public String toString() {
        return clcObject.getName(); 
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Starts from 1 and adds the object's hash, with 0 for a null object; an object hash of 5
        // gives 31 * 1 + 5 = 36.
        result = prime * result
                + ((clcObject == null) ? 0 : clcObject.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
			return true;
		}
        if (obj == null) {
			return false;
		}
        if (getClass() != obj.getClass()) {
			return false;
		}
        ClcObjectSource other = (ClcObjectSource) obj;
        if (clcObject == null) {
            if (other.clcObject != null) {
				return false;
			}
        } else if (!clcObject.equals(other.clcObject)) {
			return false;
		}
        return true;
    }
    
    private final ClcObject clcObject;
}
