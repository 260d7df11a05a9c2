/*
 * Pairs a workflow element bean with its report data and the list of its parameter wrappers;
 * WorkflowBeanCoherent holds these in its element list. Equality and hashing cover all three
 * fields, so comparing two whole workflows reaches down through this class into each parameter's
 * equals. Fields are mutable and not checked for null.
 */
package com.zalvevio.api.clientserver.workflow;

import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.client.thin.model.qualification.WorkflowReportCommons;

import java.util.List;

/**
 * Class representing a {@link WorkflowElementBean} with its parameters
 * 
 *
 */
public class WorkflowBeanCoherentElement {

	private WorkflowReportCommons workflowReportCommons;
	private List<WorkflowBeanCoherentElementParameter> workflowBeanCoherentElementParameters;
	private WorkflowElementBean workflowElementBean;

	/**
	 * Constructor
	 * @param workflowReportCommons
	 * @param workflowBeanCoherentElementParameters
	 * @param workflowElementBean
	 */
	public WorkflowBeanCoherentElement(final WorkflowReportCommons workflowReportCommons,
			final List<WorkflowBeanCoherentElementParameter> workflowBeanCoherentElementParameters,
			final WorkflowElementBean workflowElementBean) {
		// References are kept as given. The parameter list is not copied, so the caller and this
		// object share it.
		this.workflowReportCommons = workflowReportCommons;
		this.workflowBeanCoherentElementParameters = workflowBeanCoherentElementParameters;
		this.workflowElementBean = workflowElementBean;
	}

	/**
	 * @return the workflowReportCommons
	 */
	public WorkflowReportCommons getWorkflowReportCommons() {
		return workflowReportCommons;
	}

	/**
	 * @param workflowReportCommons the workflowReportCommons to set
	 */
	public void setWorkflowReportCommons(final WorkflowReportCommons workflowReportCommons) {
		this.workflowReportCommons = workflowReportCommons;
	}

	/**
	 * @return the workflowBeanCoherentElementParameters
	 */
	public List<WorkflowBeanCoherentElementParameter> getWorkflowBeanCoherentElementParameters() {
		return workflowBeanCoherentElementParameters;
	}

	/**
	 * @param workflowBeanCoherentElementParameters the workflowBeanCoherentElementParameters to set
	 */
	public void setWorkflowBeanCoherentElementParameters(final List<WorkflowBeanCoherentElementParameter> workflowBeanCoherentElementParameters) {
		// Replacing the list changes hashCode, so avoid doing it while the object is in a
		// hash-based set or is used as a map key.
		this.workflowBeanCoherentElementParameters = workflowBeanCoherentElementParameters;
	}

	/**
	 * @return the workflowElementBean
	 */
	public WorkflowElementBean getWorkflowElementBean() {
		return workflowElementBean;
	}

	/**
	 * @param workflowElementBean the workflowElementBean to set
	 */
	public void setWorkflowElementBean(final WorkflowElementBean workflowElementBean) {
		this.workflowElementBean = workflowElementBean;
	}

	/**
	 *  (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines parameters, element bean and report data, in that order, with multiplier 31, a
		// null counting as 0. With all fields null the result is 31*(31*(31*1+0)+0)+0 = 29791.
		result = prime * result + ((workflowBeanCoherentElementParameters == null) ? 0 : workflowBeanCoherentElementParameters.hashCode());
		result = prime * result + ((workflowElementBean == null) ? 0 : workflowElementBean.hashCode());
		result = prime * result + ((workflowReportCommons == null) ? 0 : workflowReportCommons.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// getClass is compared rather than using instanceof, so only objects of exactly this class
		// can be equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		WorkflowBeanCoherentElement other = (WorkflowBeanCoherentElement)obj;
		// Each field is checked null-safely: two nulls match, a null and a non-null do not, and
		// otherwise the field's own equals decides. The parameter lists must match in order,
		// element by element, through WorkflowBeanCoherentElementParameter.equals.
		if (workflowBeanCoherentElementParameters == null) {
			if (other.workflowBeanCoherentElementParameters != null) {
				return false;
			}
		} else if (!workflowBeanCoherentElementParameters.equals(other.workflowBeanCoherentElementParameters)) {
			return false;
		}
		if (workflowElementBean == null) {
			if (other.workflowElementBean != null) {
				return false;
			}
		} else if (!workflowElementBean.equals(other.workflowElementBean)) {
			return false;
		}
		if (workflowReportCommons == null) {
			if (other.workflowReportCommons != null) {
				return false;
			}
		} else if (!workflowReportCommons.equals(other.workflowReportCommons)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 
	 */
	@Override
	public String toString() {
		// The parameter list is printed under the label workflowEditableElementParameters.
		StringBuilder builder = new StringBuilder();
		builder.append("WorkflowBeanCoherentElement [workflowReportCommons=");
		builder.append(workflowReportCommons);
		builder.append(", workflowEditableElementParameters=");
		builder.append(workflowBeanCoherentElementParameters);
		builder.append(", workflowElementBean=");
		builder.append(workflowElementBean);
		builder.append("]");
		return builder.toString();
	}

	
}
