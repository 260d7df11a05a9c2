package com.zalvevio.client.thin.model;

public class ThinBinaryData implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String localFilePath;
    private java.lang.String dataName;

    public ThinBinaryData() {
    }

    public java.lang.String getLocalFilePath() {
        return localFilePath;
    }

    public void setDataName(java.lang.String arg0) {
        this.dataName = arg0;
    }

    public void setLocalFilePath(java.lang.String arg0) {
        this.localFilePath = arg0;
    }
}
