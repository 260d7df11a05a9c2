/*
 * A JobScheduleType whose only setting is an execution threshold given as a
 * QualificationClassification.
 */
package com.zalvevio.client.thin.model.schedule;

import com.zalvevio.client.thin.model.qualification.QualificationClassification;

import java.io.Serializable;

public class JobScheduleTypeParameterQualification extends JobScheduleType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setExecutionThreshold is called; nothing here checks it, so a manifest can carry
     * this type with no threshold.
     */
    private QualificationClassification executionThreshold;

    public JobScheduleTypeParameterQualification() {
    }

    public QualificationClassification getExecutionThreshold() {
        return executionThreshold;
    }

    public void setExecutionThreshold(QualificationClassification executionThreshold) {
        this.executionThreshold = executionThreshold;
    }
}
