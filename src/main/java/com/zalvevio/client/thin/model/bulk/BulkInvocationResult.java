package com.zalvevio.client.thin.model.bulk;

public class BulkInvocationResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object serverApiMethodInvocationResults;

    public BulkInvocationResult() {
    }

    public java.lang.Object getServerApiMethodInvocationResults() {
        return serverApiMethodInvocationResults;
    }
}
