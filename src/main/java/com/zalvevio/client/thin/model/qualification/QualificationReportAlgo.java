package com.zalvevio.client.thin.model.qualification;

public class QualificationReportAlgo extends com.zalvevio.client.thin.model.qualification.QualificationReport implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object missingSourceOrDestination;
    private com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans parameterValidationResult;
    private com.zalvevio.client.thin.model.exceptions.ThinException qualificationEvaluationException;
    private com.zalvevio.client.thin.model.qualification.QualificationClassification executionQualification;
    private java.lang.String nonExecutionQualificationExplanation;

    public QualificationReportAlgo() {
    }

    public java.lang.Object getMissingSourceOrDestination() {
        return missingSourceOrDestination;
    }

    public com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans getParameterValidationResult() {
        return parameterValidationResult;
    }

    public com.zalvevio.client.thin.model.exceptions.ThinException getQualificationEvaluationException() {
        return qualificationEvaluationException;
    }

    public void setExecutionQualification(com.zalvevio.client.thin.model.qualification.QualificationClassification arg0) {
        this.executionQualification = arg0;
    }

    public void setNonExecutionQualificationExplanation(java.lang.String arg0) {
        this.nonExecutionQualificationExplanation = arg0;
    }

    public void setParameterValidationResult(com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans arg0) {
        this.parameterValidationResult = arg0;
    }
}
