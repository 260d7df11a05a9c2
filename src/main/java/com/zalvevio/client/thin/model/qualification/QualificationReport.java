/*
 * Holds the result of checking one command: the level it reached, an explanation string, any
 * exception raised during evaluation, and the identity of the command checked.
 * QualificationReportAlgo, QualificationReportMaster and QualificationReportWorkflow extend it
 * with details of their own. Master and Workflow also nest further reports as children.
 */
package com.zalvevio.client.thin.model.qualification;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.io.Serializable;

public class QualificationReport implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private QualificationClassification executionQualification;
    private String nonExecutionQualificationExplanation;
    /**
     * Typed as ThinException rather than Throwable. It and the explanation start null, and setting
     * one changes neither the other nor the level.
     */
    private ThinException qualificationEvaluationException;
    private ServerCommandIdentifier qualifiedCommand;

    public QualificationReport() {
    }

    public QualificationClassification getExecutionQualification() {
        return executionQualification;
    }

    public String getNonExecutionQualificationExplanation() {
        return nonExecutionQualificationExplanation;
    }

    public ThinException getQualificationEvaluationException() {
        return qualificationEvaluationException;
    }

    public ServerCommandIdentifier getQualifiedCommand() {
        return qualifiedCommand;
    }

    public void setExecutionQualification(QualificationClassification executionQualification) {
        this.executionQualification = executionQualification;
    }

    public void setNonExecutionQualificationExplanation(String nonExecutionQualificationExplanation) {
        this.nonExecutionQualificationExplanation = nonExecutionQualificationExplanation;
    }

    public void setQualificationEvaluationException(ThinException qualificationEvaluationException) {
        this.qualificationEvaluationException = qualificationEvaluationException;
    }

    public void setQualifiedCommand(ServerCommandIdentifier qualifiedCommand) {
        this.qualifiedCommand = qualifiedCommand;
    }
}
