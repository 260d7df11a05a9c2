package com.zalvevio.client.thin.model.editor.elementinfo;

public class EditHistory implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String attemptedNewValue;

    public EditHistory() {
    }

    public void setAttemptedNewValue(java.lang.String arg0) {
        this.attemptedNewValue = arg0;
    }
}
