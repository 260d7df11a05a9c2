/*
 * Describes one algo parameter of a workflow element: the parameter bean and its id, the role the
 * element assigns it, the name the element gives it, the matching reference data and any
 * validation results. The factory creates one object for each entry of an element's algo parameter
 * map. It looks up the other four fields by that entry's key, so any of them may be null when the
 * element has nothing for that parameter. Equality and hashing cover all six fields.
 */
package com.zalvevio.api.clientserver.workflow;

import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;

import java.util.List;
import java.util.Map;

public class WorkflowBeanCoherentElementParameter {



    private AlgoParameterBean algoParameterBean;
    private WorkflowRole workflowRole;
    private String parameterNameOverrule;
    private WorkflowReferenceData refData;
    /**
     * Holds the validation results whose key ids include this parameter's id, in the order the
     * qualification report listed them. The factory leaves this null, not empty, when no
     * validation matched.
     */
    private List<AlgoParameterValidationBean> validations;
    /**
     * Set from the entry key in the constructor; the factory uses the same key to look up the
     * role, name, reference data and validations.
     */
    private String algoParameterId;

    /**
     * Splits the map entry into an id (the key) and a bean (the value), so the entry must not be
     * null. The bean object is shared with the map it came from, so changes made to it elsewhere
     * show up here.
     */
    public WorkflowBeanCoherentElementParameter(Map.Entry<String, AlgoParameterBean> algoParameter,WorkflowRole workflowRole,
            String parameterNameOverrule, WorkflowReferenceData refData, List<AlgoParameterValidationBean> validations) {
        this.algoParameterBean = algoParameter.getValue();
        this.algoParameterId = algoParameter.getKey();
        this.workflowRole = workflowRole;
        this.parameterNameOverrule = parameterNameOverrule;
        this.refData = refData;
        this.validations = validations;
    }



    public AlgoParameterBean getAlgoParameterBean() {
        return algoParameterBean;
    }



    public void setAlgoParameterBean(AlgoParameterBean algoParameterBean) {
        this.algoParameterBean = algoParameterBean;
    }



    public WorkflowRole getWorkflowRole() {
        return workflowRole;
    }



    public void setWorkflowRole(WorkflowRole workflowRole) {
        this.workflowRole = workflowRole;
    }



    public String getParameterNameOverrule() {
        return parameterNameOverrule;
    }



    public void setParameterNameOverrule(String parameterNameOverrule) {
        this.parameterNameOverrule = parameterNameOverrule;
    }



    public WorkflowReferenceData getRefData() {
        return refData;
    }



    public void setRefData(WorkflowReferenceData refData) {
        this.refData = refData;
    }



    public List<AlgoParameterValidationBean> getValidations() {
        return validations;
    }



    public void setValidations(List<AlgoParameterValidationBean> validations) {
        this.validations = validations;
    }




    public String getAlgoParameterId() {
        return algoParameterId;
    }



    public void setAlgoParameterId(String algoParameterId) {
        this.algoParameterId = algoParameterId;
    }



    @Override
    public int hashCode() {
        // Each field contributes 0 when it is null. With every field null, each of the six steps
        // computes 31*result+0, which gives 31 to the sixth power, 887503681.
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((algoParameterBean == null) ? 0 : algoParameterBean.hashCode());
        result = prime * result
                + ((algoParameterId == null) ? 0 : algoParameterId.hashCode());
        result = prime
                * result
                + ((parameterNameOverrule == null) ? 0 : parameterNameOverrule
                .hashCode());
        result = prime * result + ((refData == null) ? 0 : refData.hashCode());
        result = prime * result
                + ((validations == null) ? 0 : validations.hashCode());
        result = prime * result
                + ((workflowRole == null) ? 0 : workflowRole.hashCode());
        return result;
    }



    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class comparison means subclass instances never equal this type.
        if (getClass() != obj.getClass())
            return false;
        WorkflowBeanCoherentElementParameter other = (WorkflowBeanCoherentElementParameter) obj;
        if (algoParameterBean == null) {
            if (other.algoParameterBean != null)
                return false;
        } else if (!algoParameterBean.equals(other.algoParameterBean))
            return false;
        if (algoParameterId == null) {
            if (other.algoParameterId != null)
                return false;
        } else if (!algoParameterId.equals(other.algoParameterId))
            return false;
        if (parameterNameOverrule == null) {
            if (other.parameterNameOverrule != null)
                return false;
        } else if (!parameterNameOverrule.equals(other.parameterNameOverrule))
            return false;
        if (refData == null) {
            if (other.refData != null)
                return false;
        } else if (!refData.equals(other.refData))
            return false;
        if (validations == null) {
            if (other.validations != null)
                return false;
        } else if (!validations.equals(other.validations))
            return false;
        // Unlike the other fields, workflowRole is compared by identity. Two parameters match only
        // when they hold the very same WorkflowRole object or both hold null. This stays
        // consistent with hashCode because identical objects hash alike.
        if (workflowRole != other.workflowRole)
            return false;
        return true;
    }



    @Override
    public String toString() {
        return "WorkflowBeanCoherentElementParameter [algoParameterBean="
                + algoParameterBean + ", workflowRole=" + workflowRole
                + ", parameterNameOverrule=" + parameterNameOverrule
                + ", refData=" + refData + ", validations=" + validations
                + ", algoParameterId=" + algoParameterId + "]";
    }




}
