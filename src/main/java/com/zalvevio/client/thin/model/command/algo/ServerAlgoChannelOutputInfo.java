package com.zalvevio.client.thin.model.command.algo;

public class ServerAlgoChannelOutputInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private boolean forwarded;

    public ServerAlgoChannelOutputInfo() {
    }

    public void setForwarded(boolean arg0) {
        this.forwarded = arg0;
    }
}
