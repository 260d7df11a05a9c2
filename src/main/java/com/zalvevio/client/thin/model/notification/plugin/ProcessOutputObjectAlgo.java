package com.zalvevio.client.thin.model.notification.plugin;

public class ProcessOutputObjectAlgo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private java.lang.String resourceName;
    private java.lang.String clcUrl;
    private java.lang.String clcShortUrl;
    private java.lang.String processID;
    private com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel serverAlgoChannel;

    public ProcessOutputObjectAlgo() {
    }

    public ProcessOutputObjectAlgo(java.lang.String resourceName, java.lang.String clcUrl, java.lang.String clcShortUrl, java.lang.String processID, com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel arg4) {
        this.resourceName = resourceName;
        this.clcUrl = clcUrl;
        this.clcShortUrl = clcShortUrl;
        this.processID = processID;
        this.serverAlgoChannel = arg4;
    }
}
