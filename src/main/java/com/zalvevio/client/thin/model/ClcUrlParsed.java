package com.zalvevio.client.thin.model;

public class ClcUrlParsed implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.ClcUrlParsedType clcUrlParsedType;
    private java.lang.String rootString;
    private java.util.ArrayList<java.lang.String> subPathStrings;

    public ClcUrlParsed() {
    }

    public void setClcUrlParsedType(com.zalvevio.client.thin.model.ClcUrlParsedType arg0) {
        this.clcUrlParsedType = arg0;
    }

    public void setRootString(java.lang.String arg0) {
        this.rootString = arg0;
    }

    public void setSubPathStrings(java.util.ArrayList<java.lang.String> arg0) {
        this.subPathStrings = arg0;
    }
}
