package com.zalvevio.client.thin.model.direct.cloud.log;

public class CloudWorkflowLogQuery implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public CloudWorkflowLogQuery() {
    }
}
