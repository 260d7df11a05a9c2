package com.zalvevio.client.thin.model.command.query;

public class AlgoParameterValidationQuery implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object parameterOfValidationType;
    private java.lang.Object parameterOfValueType;
    private boolean parameterOfValidationTypeAny;

    public AlgoParameterValidationQuery() {
    }

    public java.lang.Object getParameterOfValidationType() {
        return parameterOfValidationType;
    }

    public java.lang.Object getParameterOfValueType() {
        return parameterOfValueType;
    }

    public boolean isParameterOfValidationTypeAny() {
        return parameterOfValidationTypeAny;
    }
}
