package com.zalvevio.client.thin.model.command.algo;

public class ServerAlgoDestination implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel channel;
    private com.zalvevio.client.thin.model.clcurl.ClcUrlParameter destination;

    public ServerAlgoDestination() {
    }

    public com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel getChannel() {
        return channel;
    }

    public com.zalvevio.client.thin.model.clcurl.ClcUrlParameter getDestination() {
        return destination;
    }

    public void setDestination(com.zalvevio.client.thin.model.clcurl.ClcUrlParameter arg0) {
        this.destination = arg0;
    }
}
