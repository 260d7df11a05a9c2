package com.zalvevio.client.thin.model.command.query;

public class CommandQueryWorkflow extends com.zalvevio.client.thin.model.command.query.CommandQuery implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<String> withElementsWithCommandId;
    private java.util.List<String> withOutputChannelsOfType;
    private java.lang.Object withParametersOfValidation;
    private java.util.List<com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType> withParametersOfValueType;
    private com.zalvevio.api.clc.workflows.bean.WorkflowRole withParametersValidInRole;
    private boolean withNoInput;
    private boolean withParametersOfValidationExclusively;
    private boolean includeCommandReferencesInResult;
    private com.zalvevio.client.thin.model.qualification.QualificationClassification qualificationThresHold;

    public CommandQueryWorkflow() {
    }

    public java.util.List<String> getWithElementsWithCommandId() {
        return withElementsWithCommandId;
    }

    public java.util.List<String> getWithOutputChannelsOfType() {
        return withOutputChannelsOfType;
    }

    public java.lang.Object getWithParametersOfValidation() {
        return withParametersOfValidation;
    }

    public java.util.List<com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType> getWithParametersOfValueType() {
        return withParametersOfValueType;
    }

    public com.zalvevio.api.clc.workflows.bean.WorkflowRole getWithParametersValidInRole() {
        return withParametersValidInRole;
    }

    public boolean isWithNoInput() {
        return withNoInput;
    }

    public boolean isWithParametersOfValidationExclusively() {
        return withParametersOfValidationExclusively;
    }

    public void setIncludeCommandReferencesInResult(boolean arg0) {
        this.includeCommandReferencesInResult = arg0;
    }

    public void setQualificationThresHold(com.zalvevio.client.thin.model.qualification.QualificationClassification arg0) {
        this.qualificationThresHold = arg0;
    }
}
