package com.zalvevio.client.thin.model.safefile;

public class SafeFileMetadata implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.Map<String, String> metadata;
    private java.util.Map<java.lang.String,java.lang.String> map;

    public SafeFileMetadata() {
    }

    public SafeFileMetadata(java.util.Map<java.lang.String,java.lang.String> arg0) {
        this.map = arg0;
    }

    public java.util.Map<String, String> getMetadata() {
        return metadata;
    }
}
