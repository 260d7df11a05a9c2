package com.zalvevio.client.thin.model.command.algo.parameter.validation;

public class AlgoParameterValidationBean implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object keyIDs;
    private java.lang.String validation;
    private com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType validationType;

    public AlgoParameterValidationBean() {
    }

    public java.lang.Object getKeyIDs() {
        return keyIDs;
    }

    public java.lang.String getValidation() {
        return validation;
    }

    public com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType getValidationType() {
        return validationType;
    }

    public void setValidation(java.lang.String arg0) {
        this.validation = arg0;
    }

    public void setValidationType(com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType arg0) {
        this.validationType = arg0;
    }
}
