package com.zalvevio.client.thin.model.schedule;

public class JobScheduleTypeParameterQualification extends com.zalvevio.client.thin.model.schedule.JobScheduleType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private own executionThreshold;

    public JobScheduleTypeParameterQualification() {
    }

    public own getExecutionThreshold() {
        return executionThreshold;
    }

    public static class own implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        public own() {
        }
    }
}
