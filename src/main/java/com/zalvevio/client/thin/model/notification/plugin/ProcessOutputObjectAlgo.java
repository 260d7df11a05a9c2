package com.zalvevio.client.thin.model.notification.plugin;

import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel;

import java.io.Serializable;

public class ProcessOutputObjectAlgo extends ProcessOutputObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private String processID;
    private ServerAlgoChannel serverAlgoChannel;

    public ProcessOutputObjectAlgo() {
    }

    public ProcessOutputObjectAlgo(String resourceName, String clcUrl, String clcShortUrl, String processID, ServerAlgoChannel arg4) {
        setResourceName(resourceName);
        setClcUrl(clcUrl);
        setClcShortUrl(clcShortUrl);
        this.processID = processID;
        this.serverAlgoChannel = arg4;
    }
}
