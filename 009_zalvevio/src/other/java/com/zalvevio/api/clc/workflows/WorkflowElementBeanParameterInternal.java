/*
 * Bean parameter that carries an algorithm's parameters as a map of Parameter objects, built from
 * AlgoParameters or read back from a workflow element; equals, hashCode and toString depend only
 * on that map.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;

import java.io.Serializable;
import java.util.Map;

public final class WorkflowElementBeanParameterInternal extends WorkflowElementBeanParameter implements Serializable {

	private static final long serialVersionUID = 5393821383854431972L;

	/**
	 * Null until set; equals and hashCode handle the null case explicitly.
	 */
	private Map<String, Parameter<?>> internalAlgoParameters;

	private static final String toStringPrefix = decode("");

	// strings are stored XOR-encoded with a five-step key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 96;
				break;
			case 1:
				mask = 1;
				break;
			case 2:
				mask = 12;
				break;
			case 3:
				mask = 118;
				break;
			default:
				mask = 33;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public static WorkflowElementBeanParameterInternal from(AlgoParameters algoParameters) {
		WorkflowElementBeanParameterInternal result = new WorkflowElementBeanParameterInternal();
		result.setInternalAlgoParameters(algoParameters.asMap());
		return result;
	}

	public static WorkflowElementBeanParameterInternal from(WorkflowElement workflowElement) {
		// Precondition: the element's parameters must be of this class, otherwise the cast throws
		// ClassCastException; a null parameters value comes back as null.
		return (WorkflowElementBeanParameterInternal) workflowElement.getParameters();
	}

	public Map<String, Parameter<?>> getInternalAlgoParameters() {
		return internalAlgoParameters;
	}

	/**
	 * Keeps the caller's map reference, so later changes to that map also change equals and
	 * hashCode results for this object.
	 */
	public void setInternalAlgoParameters(Map<String, Parameter<?>> internalAlgoParameters) {
		this.internalAlgoParameters = internalAlgoParameters;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a null map the result is 31 * 1 + 0 = 31; otherwise it is 31 + the map's hash, so
		// equal maps give equal hashes.
		result = prime * result +
				((internalAlgoParameters == null) ? 0 : internalAlgoParameters.hashCode());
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
		// Exact class match rather than instanceof, so only instances of this final class compare
		// equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final WorkflowElementBeanParameterInternal other = (WorkflowElementBeanParameterInternal) obj;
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
		// A null map is rendered as the text "null" by string concatenation.
		return toStringPrefix + internalAlgoParameters + "";
	}

}
