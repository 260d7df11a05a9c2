/*
 * Holds a workflow element's algorithm parameters as a map from key to parameter, in a bean type
 * that is Java-serializable. Instances come from an AlgoParameters map, from a given map, or by
 * cast from an element's stored parameters. Equality and hashing depend only on the map, and
 * createCopy builds an instance with its own map instead of the shared one.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;

import java.io.Serializable;
import java.util.Map;

/**
 * Workflow element parameters holding the internal algorithm parameters, serialized using Java serialization.
 */
public final class WorkflowElementBeanParameterInternal extends WorkflowElementBeanParameter implements Serializable {

    /**
     * Fixed so that serialized instances keep matching this class while its fields stay
     * compatible.
     */
    private static final long serialVersionUID = 5393821383854431972L;

    private Map<String, Parameter<?>> internalAlgoParameters;

    public static WorkflowElementBeanParameterInternal createFrom(final AlgoParameters parameters) {
	// Passes on the map returned by asMap; whether that map is live or separate depends on
	// AlgoParameters.
	return createFrom(parameters.asMap());
    }

    public static WorkflowElementBeanParameterInternal getFrom(final WorkflowElement element) {
	// Assumes the element stores this subclass; any other parameter type causes a
	// ClassCastException.
	return (WorkflowElementBeanParameterInternal)element.getParameters();
    }

    public static WorkflowElementBeanParameterInternal createFrom(final Map<String, Parameter<?>> map) {
	final WorkflowElementBeanParameterInternal i = new WorkflowElementBeanParameterInternal();
	// The given map reference is stored as it is, so later changes to it show in this instance.
	i.setInternalAlgoParameters(map);
	return i;
    }

    public Map<String, Parameter<?>> getInternalAlgoParameters() {
        return internalAlgoParameters;
    }

    public void setInternalAlgoParameters(final Map<String, Parameter<?>> internalAlgoParameters) {
        this.internalAlgoParameters = internalAlgoParameters;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	// A null map contributes 0, so an empty instance hashes to 31 * 1 + 0 = 31.
	result = prime * result + ((internalAlgoParameters == null) ? 0 : internalAlgoParameters.hashCode());
	return result;
    }

    @Override
    public boolean equals(final Object obj) {
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	// Exact class comparison rather than instanceof, so instances of other
	// WorkflowElementBeanParameter types never compare equal to this one.
	if (getClass() != obj.getClass()) {
	    return false;
	}
	final WorkflowElementBeanParameterInternal other = (WorkflowElementBeanParameterInternal) obj;
	// Two instances with null maps are equal; a null and a non-null map are not.
	if (internalAlgoParameters == null) {
	    if (other.internalAlgoParameters != null) {
		return false;
	    }
	} else if (!internalAlgoParameters.equals(other.internalAlgoParameters)) {
	    return false;
	}
	return true;
    }

    @Override
    public String toString() {
	return "WorkflowElementBeanParameter [internalAlgoParameters=" + internalAlgoParameters + "]";
    }

    @Override
    public WorkflowElementBeanParameterInternal createCopy() {
	final WorkflowElementBeanParameterInternal i = new WorkflowElementBeanParameterInternal();
	// Unlike createFrom, the copy gets its map from CollectionTools.createDeepCloneOf rather than
	// the reference held here.
	i.internalAlgoParameters = CollectionTools.createDeepCloneOf(internalAlgoParameters);
	return i;
    }
}
