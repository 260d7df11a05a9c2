/*
 * Base result of a server command: a raw list of output objects plus the status of the process
 * that ran it.
 */
package com.zalvevio.client.thin.model.command;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerCommandOutput implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A raw list with no element type, so any object can be stored; it starts empty.
     */
    private List outpuObjects = new ArrayList();
    /**
     * Starts null until the server fills it in.
     */
    private ClcProcessReflection processStatus;

    public ServerCommandOutput() {
    }

    public List getOutpuObjects() {
        return outpuObjects;
    }

    public ClcProcessReflection getProcessStatus() {
        return processStatus;
    }

    public void setOutpuObjects(List outpuObjects) {
        this.outpuObjects = outpuObjects;
    }

    public void setProcessStatus(ClcProcessReflection processStatus) {
        this.processStatus = processStatus;
    }
}
