package com.zalvevio.client.thin.gui.selectors.clcurl.impl;

public class CellListResources implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public CellListResources() {
    }
}
