/*
 * Flattens one map entry, from parameter id to algorithm parameter bean, into a mutable value
 * object. It adds the workflow role, a name overrule string, reference data and a list of
 * validation beans. The constructor takes the id and bean out of the entry and keeps neither the
 * entry nor its map, so later changes to them are not seen here. equals and hashCode cover all six
 * fields, and WorkflowBeanCoherentElement compares its parameter lists through them.
 */
package com.zalvevio.api.clientserver.workflow;

import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;

import java.util.List;
import java.util.Map;

/**
 * Class that wraps the content of a {@link Map.Entry} with {@link AlgoParameterBean}
 * 
 *
 */
public class WorkflowBeanCoherentElementParameter {

	private AlgoParameterBean algoParameterBean;
	private WorkflowRole workflowRole;
	private String parameterNameOverrule;
	private WorkflowReferenceData refData;
	private List<AlgoParameterValidationBean> validations;
	/**
	 * Taken from the entry key, while algoParameterBean holds the entry value.
	 */
	private String algoParameterId;

	/**
	 * Constructor
	 * @param entry
	 * @param workflowRole
	 * @param parameterNameOverrule
	 * @param refData
	 * @param validations
	 */
	public WorkflowBeanCoherentElementParameter(final Map.Entry<String, AlgoParameterBean> entry, final WorkflowRole workflowRole, final String parameterNameOverrule,
			final WorkflowReferenceData refData, final List<AlgoParameterValidationBean> validations) {
		// The entry must be non-null or this line throws NullPointerException. Its key and value
		// may be null and are stored as they are.
		this.algoParameterBean = entry.getValue();
		this.algoParameterId = entry.getKey();
		this.workflowRole = workflowRole;
		this.parameterNameOverrule = parameterNameOverrule;
		this.refData = refData;
		// The validations list is kept by reference, so it stays shared with whoever passed it in.
		this.validations = validations;

	}

	/**
	 * @return the algoParameterBean
	 */
	public AlgoParameterBean getAlgoParameterBean() {
		return algoParameterBean;
	}

	/**
	 * @param algoParameterBean the algoParameterBean to set
	 */
	public void setAlgoParameterBean(final AlgoParameterBean algoParameterBean) {
		this.algoParameterBean = algoParameterBean;
	}

	/**
	 * @return the workflowRole
	 */
	public WorkflowRole getWorkflowRole() {
		return workflowRole;
	}

	/**
	 * @param workflowRole the workflowRole to set
	 */
	public void setWorkflowRole(final WorkflowRole workflowRole) {
		this.workflowRole = workflowRole;
	}

	/**
	 * @return the parameterNameOverrule
	 */
	public String getParameterNameOverrule() {
		return parameterNameOverrule;
	}

	/**
	 * @param parameterNameOverrule the parameterNameOverrule to set
	 */
	public void setParameterNameOverrule(final String parameterNameOverrule) {
		this.parameterNameOverrule = parameterNameOverrule;
	}

	/**
	 * @return the refData
	 */
	public WorkflowReferenceData getRefData() {
		return refData;
	}

	/**
	 * @param refData the refData to set
	 */
	public void setRefData(final WorkflowReferenceData refData) {
		this.refData = refData;
	}

	/**
	 * @return the validations
	 */
	public List<AlgoParameterValidationBean> getValidations() {
		return validations;
	}

	/**
	 * @param validations the validations to set
	 */
	public void setValidations(final List<AlgoParameterValidationBean> validations) {
		this.validations = validations;
	}

	/**
	 * @return the algoParameterId
	 */
	public String getAlgoParameterId() {
		return algoParameterId;
	}

	/**
	 * @param algoParameterId the algoParameterId to set
	 */
	public void setAlgoParameterId(final String algoParameterId) {
		// Changing the id, or any other field, after the object is placed in a hash-based
		// collection leaves it filed under its old hash.
		this.algoParameterId = algoParameterId;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Fields are folded in alphabetical order of their names with multiplier 31, a null field
		// counting 0. workflowRole is hashed through its own hashCode.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((algoParameterBean == null) ? 0 : algoParameterBean.hashCode());
		result = prime * result + ((algoParameterId == null) ? 0 : algoParameterId.hashCode());
		result = prime * result + ((parameterNameOverrule == null) ? 0 : parameterNameOverrule.hashCode());
		result = prime * result + ((refData == null) ? 0 : refData.hashCode());
		result = prime * result + ((validations == null) ? 0 : validations.hashCode());
		result = prime * result + ((workflowRole == null) ? 0 : workflowRole.hashCode());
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
		// The exact class must match, so no subclass instance equals one of this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		WorkflowBeanCoherentElementParameter other = (WorkflowBeanCoherentElementParameter)obj;
		if (algoParameterBean == null) {
			if (other.algoParameterBean != null) {
				return false;
			}
		} else if (!algoParameterBean.equals(other.algoParameterBean)) {
			return false;
		}
		if (algoParameterId == null) {
			if (other.algoParameterId != null) {
				return false;
			}
		} else if (!algoParameterId.equals(other.algoParameterId)) {
			return false;
		}
		if (parameterNameOverrule == null) {
			if (other.parameterNameOverrule != null) {
				return false;
			}
		} else if (!parameterNameOverrule.equals(other.parameterNameOverrule)) {
			return false;
		}
		if (refData == null) {
			if (other.refData != null) {
				return false;
			}
		} else if (!refData.equals(other.refData)) {
			return false;
		}
		// The validation lists must hold equal beans in the same order to match.
		if (validations == null) {
			if (other.validations != null) {
				return false;
			}
		} else if (!validations.equals(other.validations)) {
			return false;
		}
		// workflowRole is compared by reference rather than with equals, so two roles match only
		// when they are the same instance or both null.
		if (workflowRole != other.workflowRole) {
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
		// All six fields are printed in declaration order, and a null field appears as "null"
		// because StringBuilder.append writes that for a null reference.
		StringBuilder builder = new StringBuilder();
		builder.append("WorkflowBeanCoherentElementParameter [algoParameterBean=");
		builder.append(algoParameterBean);
		builder.append(", workflowRole=");
		builder.append(workflowRole);
		builder.append(", parameterNameOverrule=");
		builder.append(parameterNameOverrule);
		builder.append(", refData=");
		builder.append(refData);
		builder.append(", validations=");
		builder.append(validations);
		builder.append(", algoParameterId=");
		builder.append(algoParameterId);
		builder.append("]");
		return builder.toString();
	}

	
}
