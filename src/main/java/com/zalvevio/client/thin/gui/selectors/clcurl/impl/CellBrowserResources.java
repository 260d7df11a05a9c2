package com.zalvevio.client.thin.gui.selectors.clcurl.impl;

public class CellBrowserResources implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public CellBrowserResources() {
    }
}
