package com.zalvevio.client.thin.model.executionenvironment;

public interface ServerExecutionEnvironment {

    void setAssignedResources(com.zalvevio.client.thin.model.command.pipeline.AssignedResources arg0);

    void setShadowProcessId(java.lang.String arg0);
}
