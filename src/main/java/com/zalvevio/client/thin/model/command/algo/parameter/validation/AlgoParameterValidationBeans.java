package com.zalvevio.client.thin.model.command.algo.parameter.validation;

public class AlgoParameterValidationBeans implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.Collection<com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean> validations;

    public AlgoParameterValidationBeans() {
    }

    public java.util.Collection<com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean> getValidations() {
        return validations;
    }

    public boolean hasValidationType(com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType[] types) {
        if (validations == null || types == null) {
            return false;
        }
        for (AlgoParameterValidationBean validation : validations) {
            for (ParameterValidationType type : types) {
                if (validation.getValidationType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setValidations(java.util.Collection<com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean> arg0) {
        this.validations = arg0;
    }
}
