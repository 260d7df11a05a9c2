package com.zalvevio.client.thin.helper;

public class StringHelper implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public StringHelper() {
    }

    public static String filterHtml(java.lang.Object arg0) {
        // TODO-THIN
        return null;
    }
}
