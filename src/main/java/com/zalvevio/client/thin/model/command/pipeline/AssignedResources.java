package com.zalvevio.client.thin.model.command.pipeline;

public class AssignedResources implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private int assignedThreads;
    private boolean sharable;

    public AssignedResources() {
    }

    public AssignedResources(boolean sharable, int requestedThreads) {
        this.sharable = sharable;
        this.assignedThreads = requestedThreads;
    }

    public int getAssignedThreads() {
        return assignedThreads;
    }
}
