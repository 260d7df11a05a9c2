/*
 * Result type with no fields; the no-argument constructor serves both serializers.
 */
package com.zalvevio.client.thin.model.direct.cloud.log;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class CloudWorkflowLogs implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public CloudWorkflowLogs() {
    }
}
