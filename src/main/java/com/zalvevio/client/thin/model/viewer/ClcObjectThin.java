package com.zalvevio.client.thin.model.viewer;

public class ClcObjectThin implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.clcurl.ClcUrlParameter clcUrlParameter;
    private java.lang.Object elementInfo;
    private com.zalvevio.client.thin.model.viewer.HistoryEntryThin[] historyEntryThin;
    private java.lang.Object htmlDescription;
    private com.zalvevio.client.thin.model.CLCObjectReference objectReference;
    private java.lang.Object objectType;
    private String sequenceAsGBString;

    public ClcObjectThin() {
    }

    public com.zalvevio.client.thin.model.clcurl.ClcUrlParameter getClcUrlParameter() {
        return clcUrlParameter;
    }

    public java.lang.Object getElementInfo() {
        return elementInfo;
    }

    public com.zalvevio.client.thin.model.viewer.HistoryEntryThin[] getHistoryEntryThin() {
        return historyEntryThin;
    }

    public java.lang.Object getHtmlDescription() {
        return htmlDescription;
    }

    public com.zalvevio.client.thin.model.CLCObjectReference getObjectReference() {
        return objectReference;
    }

    public java.lang.Object getObjectType() {
        return objectType;
    }

    public String getSequenceAsGBString() {
        return sequenceAsGBString;
    }

    public void setHtmlDescription(java.lang.Object arg0) {
        this.htmlDescription = arg0;
    }
}
