package com.zalvevio.client.thin.model.command.pipeline;

public class PipelineStatus implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public PipelineStatus() {
    }
}
