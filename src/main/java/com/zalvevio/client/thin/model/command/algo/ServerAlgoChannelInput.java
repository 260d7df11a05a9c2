package com.zalvevio.client.thin.model.command.algo;

public class ServerAlgoChannelInput implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> channelInputObjectReferences;
    private String classKey;
    private String description;
    private String multiplicity;
    private String name;
    private java.lang.String outputType;

    public ServerAlgoChannelInput() {
    }

    public java.util.List<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> getChannelInputObjectReferences() {
        return channelInputObjectReferences;
    }

    public String getClassKey() {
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

    public void setChannelInputObjectReferences(java.util.List<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> arg0) {
        this.channelInputObjectReferences = arg0;
    }

    public void setMultiplicity(java.lang.String arg0) {
        this.multiplicity = arg0;
    }

    public void setName(java.lang.String arg0) {
        this.name = arg0;
    }

    public void setOutputType(java.lang.String arg0) {
        this.outputType = arg0;
    }
}
