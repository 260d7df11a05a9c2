/*
 * Carries a batch of server API method calls in one serializable object, so several invocations
 * travel in a single GWT RPC or Java serialization round trip.
 */
package com.zalvevio.client.thin.model.bulk;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BulkInvocationRequest implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept in list order and starts empty, not null.
     */
    private List<ServerApiMethodInvocation> invocations = new ArrayList<>();

    public BulkInvocationRequest() {
    }

    /**
     * Stores the caller's list itself without copying it, so later changes to that list show up
     * here.
     */
    public BulkInvocationRequest(List<ServerApiMethodInvocation> invocations) {
        this.invocations = invocations;
    }

    public List<ServerApiMethodInvocation> getInvocations() {
        return invocations;
    }

    public void setInvocations(List<ServerApiMethodInvocation> invocations) {
        this.invocations = invocations;
    }
}
