package com.zalvevio.client.thin.gui.editors;

public class FadeAnimation implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private com.google.gwt.user.client.ui.Label validationLabel;
    private boolean booleanValue;

    public FadeAnimation() {
    }

    public FadeAnimation(com.google.gwt.user.client.ui.Label validationLabel, boolean arg1) {
        this.validationLabel = validationLabel;
        this.booleanValue = arg1;
    }

    public java.lang.Object cancel() {
        // TODO-THIN
        return null;
    }

    public static void removeOpacitySettings(com.google.gwt.user.client.ui.Label arg0) {
        // TODO-THIN
    }

    public java.lang.Object run(int arg0, long arg1) {
        // TODO-THIN
        return null;
    }
}
