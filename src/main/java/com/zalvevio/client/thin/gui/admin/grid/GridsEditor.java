package com.zalvevio.client.thin.gui.admin.grid;

public class GridsEditor implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public GridsEditor() {
    }
}
