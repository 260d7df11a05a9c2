/*
 * Holds the per-call outcomes of a batch as one serializable list, returned in answer to a batch
 * of server API invocations.
 */
package com.zalvevio.client.thin.model.bulk;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BulkInvocationResult implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so a freshly built result reads as holding no outcomes rather than
     * null.
     */
    private List<ServerApiMethodInvocationResult> serverApiMethodInvocationResults = new ArrayList<>();

    public BulkInvocationResult() {
    }

    public List<ServerApiMethodInvocationResult> getServerApiMethodInvocationResults() {
        return serverApiMethodInvocationResults;
    }

    public void setServerApiMethodInvocationResults(List<ServerApiMethodInvocationResult> serverApiMethodInvocationResults) {
        this.serverApiMethodInvocationResults = serverApiMethodInvocationResults;
    }
}
