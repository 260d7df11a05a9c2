package com.zalvevio.client.thin.model.bulk;

public class BulkInvocationRequest implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private java.util.List<com.zalvevio.client.thin.model.bulk.ServerApiMethodInvocation> searchInvocations;

    public BulkInvocationRequest() {
    }

    public BulkInvocationRequest(java.util.List<com.zalvevio.client.thin.model.bulk.ServerApiMethodInvocation> searchInvocations) {
        this.searchInvocations = searchInvocations;
    }
}
