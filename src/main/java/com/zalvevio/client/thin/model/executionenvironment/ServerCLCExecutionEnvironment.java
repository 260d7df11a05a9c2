/*
 * Extends the shared server execution environment with one processId string, given either to the
 * constructor or to the setter, and can travel by Java serialization and GWT RPC.
 */
package com.zalvevio.client.thin.model.executionenvironment;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ServerCLCExecutionEnvironment extends ServerExecutionEnvironment implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String processId;

    /**
     * Leaves processId null; GWT RPC needs a no-argument constructor to rebuild instances.
     */
    public ServerCLCExecutionEnvironment() {
    }

    public ServerCLCExecutionEnvironment(String processId) {
        this.processId = processId;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }
}
