package com.zalvevio.client.thin.model.bulk;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.List;

public class BulkInvocationRequest implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;
    private List<ServerApiMethodInvocation> searchInvocations;

    public BulkInvocationRequest() {
    }

    public BulkInvocationRequest(List<ServerApiMethodInvocation> searchInvocations) {
        this.searchInvocations = searchInvocations;
    }
}
