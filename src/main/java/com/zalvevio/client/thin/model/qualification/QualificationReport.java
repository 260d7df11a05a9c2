package com.zalvevio.client.thin.model.qualification;

public class QualificationReport implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.qualification.QualificationClassification executionQualification;
    private String nonExecutionQualificationExplanation;
    private com.zalvevio.client.thin.model.exceptions.ThinException qualificationEvaluationException;
    private java.lang.Object qualifiedCommand;

    public QualificationReport() {
    }

    public com.zalvevio.client.thin.model.qualification.QualificationClassification getExecutionQualification() {
        return executionQualification;
    }

    public String getNonExecutionQualificationExplanation() {
        return nonExecutionQualificationExplanation;
    }

    public com.zalvevio.client.thin.model.exceptions.ThinException getQualificationEvaluationException() {
        return qualificationEvaluationException;
    }

    public java.lang.Object getQualifiedCommand() {
        return qualifiedCommand;
    }

    public void setExecutionQualification(com.zalvevio.client.thin.model.qualification.QualificationClassification arg0) {
        this.executionQualification = arg0;
    }

    public void setNonExecutionQualificationExplanation(java.lang.String arg0) {
        this.nonExecutionQualificationExplanation = arg0;
    }

    public void setQualificationEvaluationException(com.zalvevio.client.thin.model.exceptions.ThinException arg0) {
        this.qualificationEvaluationException = arg0;
    }
}
