/*
 * Holds four WorkflowRole values: one highest common denominator of parameters, and three lowest
 * common denominators, for inconsistent, invalid and missing parameters. All four start null and
 * are set independently. Nothing here computes them, so the code that fills this object decides
 * what each one holds.
 */
package com.zalvevio.client.thin.model.qualification;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.io.Serializable;

public class WorkflowRoleCommons implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Any of the four fields may still be null when read, so readers must check each one before
     * use.
     */
    private WorkflowRole highestCommonDenominatorParameters;
    private WorkflowRole lowestCommonDenominatorInconsistentParameters;
    private WorkflowRole lowestCommonDenominatorInvalidParameters;
    private WorkflowRole lowestCommonDenominatorMissingParameters;

    public WorkflowRoleCommons() {
    }

    public WorkflowRole getHighestCommonDenominatorParameters() {
        return highestCommonDenominatorParameters;
    }

    public WorkflowRole getLowestCommonDenominatorInconsistentParameters() {
        return lowestCommonDenominatorInconsistentParameters;
    }

    public WorkflowRole getLowestCommonDenominatorInvalidParameters() {
        return lowestCommonDenominatorInvalidParameters;
    }

    public WorkflowRole getLowestCommonDenominatorMissingParameters() {
        return lowestCommonDenominatorMissingParameters;
    }

    public void setHighestCommonDenominatorParameters(WorkflowRole highestCommonDenominatorParameters) {
        this.highestCommonDenominatorParameters = highestCommonDenominatorParameters;
    }

    public void setLowestCommonDenominatorInconsistentParameters(WorkflowRole lowestCommonDenominatorInconsistentParameters) {
        this.lowestCommonDenominatorInconsistentParameters = lowestCommonDenominatorInconsistentParameters;
    }

    public void setLowestCommonDenominatorInvalidParameters(WorkflowRole lowestCommonDenominatorInvalidParameters) {
        this.lowestCommonDenominatorInvalidParameters = lowestCommonDenominatorInvalidParameters;
    }

    public void setLowestCommonDenominatorMissingParameters(WorkflowRole lowestCommonDenominatorMissingParameters) {
        this.lowestCommonDenominatorMissingParameters = lowestCommonDenominatorMissingParameters;
    }
}
