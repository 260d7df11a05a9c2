/*
 * Output object that adds a ServerAlgoChannel to the resource name, URLs and originating process
 * id it inherits.
 */
package com.zalvevio.client.thin.model.notification.plugin;

import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel;

import java.io.Serializable;

public class ProcessOutputObjectAlgo extends ProcessOutputObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private ServerAlgoChannel serverAlgoChannel;

    public ProcessOutputObjectAlgo() {
    }

    /**
     * Passes the four shared values to the ProcessOutputObject constructor, which routes three of
     * them to ClcUrlParameter setters, and then keeps the channel. The empty constructor leaves
     * all five null.
     */
    public ProcessOutputObjectAlgo(String resourceName, String clcUrl, String clcShortUrl, String originatingProcessId, ServerAlgoChannel serverAlgoChannel) {
        super(resourceName, clcUrl, clcShortUrl, originatingProcessId);
        this.serverAlgoChannel = serverAlgoChannel;
    }

    public ServerAlgoChannel getServerAlgoChannel() {
        return serverAlgoChannel;
    }

    public void setServerAlgoChannel(ServerAlgoChannel serverAlgoChannel) {
        this.serverAlgoChannel = serverAlgoChannel;
    }
}
