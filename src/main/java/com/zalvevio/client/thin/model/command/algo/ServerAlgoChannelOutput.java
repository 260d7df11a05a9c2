package com.zalvevio.client.thin.model.command.algo;

public class ServerAlgoChannelOutput extends com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> channelOutputObjectReferences;
    private java.lang.String classKey;
    private String description;
    private String multiplicity;
    private String name;
    private java.lang.String outputType;
    private java.util.Set<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> persistedAndNonDirtySubset;
    private com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutputInfo outputInfo;

    public ServerAlgoChannelOutput() {
    }

    public java.util.List<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> getChannelOutputObjectReferences() {
        return channelOutputObjectReferences;
    }

    public java.lang.String getClassKey() {
        return classKey;
    }

    public String getDescription() {
        return description;
    }

    public String getMultiplicity() {
        return multiplicity;
    }

    public String getName() {
        return name;
    }

    public java.lang.String getOutputType() {
        return outputType;
    }

    public java.util.Set<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> getPersistedAndNonDirtySubset() {
        return persistedAndNonDirtySubset;
    }

    public void setChannelOutputObjectReferences(java.util.List<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> arg0) {
        this.channelOutputObjectReferences = arg0;
    }

    public void setMultiplicity(java.lang.String arg0) {
        this.multiplicity = arg0;
    }

    public void setOutputInfo(com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutputInfo arg0) {
        this.outputInfo = arg0;
    }

    public void setOutputType(java.lang.String arg0) {
        this.outputType = arg0;
    }

    public void setPersistedAndNonDirtySubset(java.util.Set<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> arg0) {
        this.persistedAndNonDirtySubset = arg0;
    }
}
