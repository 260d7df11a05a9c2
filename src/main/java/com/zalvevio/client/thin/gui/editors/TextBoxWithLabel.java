package com.zalvevio.client.thin.gui.editors;

public class TextBoxWithLabel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object text;
    private boolean enabled;
    private java.lang.String width;

    public TextBoxWithLabel() {
    }

    public TextBoxWithLabel(java.lang.String arg0) {
        this.width = arg0;
    }

    public void addBlurHandler(com.google.gwt.event.dom.client.BlurHandler arg0) {
        // TODO-THIN
    }

    public void addKeyUpHandler(com.google.gwt.event.dom.client.KeyUpHandler arg0) {
        // TODO-THIN
    }

    public java.lang.Object getText() {
        return text;
    }

    public void setEnabled(boolean arg0) {
        this.enabled = arg0;
    }

    public void setText(java.lang.Object arg0) {
        this.text = arg0;
    }

    public void setWidth(java.lang.String arg0) {
        this.width = arg0;
    }
}
