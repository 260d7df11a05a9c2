package com.zalvevio.client.thin.gui.editors;

public class NumericalTextBoxFormatObserver implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public NumericalTextBoxFormatObserver() {
    }
}
