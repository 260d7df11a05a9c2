/*
 * Extends MasterCommandOutput with one ClcUrlParameter, resultMetadata.
 */
package com.zalvevio.client.thin.model.command.batch;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;

import java.io.Serializable;

public class ServerWorkflowBatchCommandOutput extends MasterCommandOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; it is stored and returned by reference.
     */
    private ClcUrlParameter resultMetadata;

    public ServerWorkflowBatchCommandOutput() {
    }

    public ClcUrlParameter getResultMetadata() {
        return resultMetadata;
    }

    public void setResultMetadata(ClcUrlParameter resultMetadata) {
        this.resultMetadata = resultMetadata;
    }
}
