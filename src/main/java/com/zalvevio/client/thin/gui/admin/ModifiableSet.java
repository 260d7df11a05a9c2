package com.zalvevio.client.thin.gui.admin;

public class ModifiableSet implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public ModifiableSet() {
    }
}
