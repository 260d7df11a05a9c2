package com.zalvevio.client.thin.model.command.algo;

public class ServerAlgoChannel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String classKey;
    private java.lang.String description;
    private java.lang.String multiplicity;
    private java.lang.String name;
    private com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput channel;

    public ServerAlgoChannel() {
    }

    public ServerAlgoChannel(com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput channel) {
        this.channel = channel;
    }

    public java.lang.String getClassKey() {
        return classKey;
    }

    public void setDescription(java.lang.String arg0) {
        this.description = arg0;
    }

    public void setMultiplicity(java.lang.String arg0) {
        this.multiplicity = arg0;
    }

    public void setName(java.lang.String arg0) {
        this.name = arg0;
    }
}
