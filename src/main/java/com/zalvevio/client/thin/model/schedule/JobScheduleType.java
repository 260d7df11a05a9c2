package com.zalvevio.client.thin.model.schedule;

public class JobScheduleType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public JobScheduleType() {
    }
}
