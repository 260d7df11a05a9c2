/*
 * Extends the base command query with workflow-specific filters, so it can be passed wherever a
 * CommandQuery is expected. It inherits both serialization markers through the superclass. Every
 * list filter starts empty and each flag starts false, so a new instance adds no workflow
 * restriction until a caller fills it. The getters return the live lists for in-place edits, and
 * the setters swap in a new list, which may be null.
 */
package com.zalvevio.client.thin.model.command.query;

import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommandQueryWorkflow extends CommandQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Strings naming command ids that workflow elements should carry; an empty list means this
     * filter has no entries.
     */
    private List<String> withElementsWithCommandId = new ArrayList<>();
    private List<String> withOutputChannelsOfType = new ArrayList<>();
    /**
     * Validation queries on parameters; read together with withParametersOfValidationExclusively
     * below.
     */
    private List<AlgoParameterValidationQuery> withParametersOfValidation = new ArrayList<>();
    private List<AlgoParameterValueType> withParametersOfValueType = new ArrayList<>();
    /**
     * The only filter field that is not a list or a flag; it is null until set.
     */
    private WorkflowRole withParametersValidInRole;
    private boolean withNoInput;
    /**
     * Defaults to false; it only qualifies the validation list above and has no effect of its own
     * here.
     */
    private boolean withParametersOfValidationExclusively;

    public CommandQueryWorkflow() {
    }

    public List<String> getWithElementsWithCommandId() {
        return withElementsWithCommandId;
    }

    public List<String> getWithOutputChannelsOfType() {
        return withOutputChannelsOfType;
    }

    public List<AlgoParameterValidationQuery> getWithParametersOfValidation() {
        return withParametersOfValidation;
    }

    public List<AlgoParameterValueType> getWithParametersOfValueType() {
        return withParametersOfValueType;
    }

    public WorkflowRole getWithParametersValidInRole() {
        return withParametersValidInRole;
    }

    public boolean isWithNoInput() {
        return withNoInput;
    }

    public boolean isWithParametersOfValidationExclusively() {
        return withParametersOfValidationExclusively;
    }

    public void setWithElementsWithCommandId(List<String> withElementsWithCommandId) {
        this.withElementsWithCommandId = withElementsWithCommandId;
    }

    public void setWithNoInput(boolean withNoInput) {
        this.withNoInput = withNoInput;
    }

    public void setWithOutputChannelsOfType(List<String> withOutputChannelsOfType) {
        this.withOutputChannelsOfType = withOutputChannelsOfType;
    }

    public void setWithParametersOfValidation(List<AlgoParameterValidationQuery> withParametersOfValidation) {
        this.withParametersOfValidation = withParametersOfValidation;
    }

    public void setWithParametersOfValidationExclusively(boolean withParametersOfValidationExclusively) {
        this.withParametersOfValidationExclusively = withParametersOfValidationExclusively;
    }

    public void setWithParametersOfValueType(List<AlgoParameterValueType> withParametersOfValueType) {
        this.withParametersOfValueType = withParametersOfValueType;
    }

    public void setWithParametersValidInRole(WorkflowRole withParametersValidInRole) {
        this.withParametersValidInRole = withParametersValidInRole;
    }
}
