/*
 * Records how many threads are assigned and whether the assignment is sharable. The no-argument
 * constructor leaves zero threads and not sharable.
 */
package com.zalvevio.client.thin.model.command.pipeline;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class AssignedResources implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private int assignedThreads;
    private boolean sharable;

    public AssignedResources() {
    }

    /**
     * Takes sharable before assignedThreads, the reverse of the field order. No check rejects a
     * zero or negative count.
     */
    public AssignedResources(boolean sharable, int assignedThreads) {
        this.sharable = sharable;
        this.assignedThreads = assignedThreads;
    }

    public int getAssignedThreads() {
        return assignedThreads;
    }

    public boolean isSharable() {
        return sharable;
    }

    public void setAssignedThreads(int assignedThreads) {
        this.assignedThreads = assignedThreads;
    }

    public void setSharable(boolean sharable) {
        this.sharable = sharable;
    }
}
