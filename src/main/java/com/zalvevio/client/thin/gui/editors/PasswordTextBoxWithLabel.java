package com.zalvevio.client.thin.gui.editors;

public class PasswordTextBoxWithLabel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private java.lang.String string;

    public PasswordTextBoxWithLabel() {
    }

    public PasswordTextBoxWithLabel(java.lang.String arg0) {
        this.string = arg0;
    }
}
