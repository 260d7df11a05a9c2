package com.zalvevio.client.thin.gui.editors;

public class PadlockImage implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.google.gwt.user.client.ui.Widget ui;
    private boolean locked;
    private java.lang.String title;
    private com.zalvevio.client.thin.helper.ModelChangeHandler<com.zalvevio.client.thin.gui.editors.PadlockImage> modelChangeHandler;
    private boolean editable;

    public PadlockImage() {
    }

    public PadlockImage(com.zalvevio.client.thin.helper.ModelChangeHandler<com.zalvevio.client.thin.gui.editors.PadlockImage> arg0, boolean editable, boolean locked) {
        this.modelChangeHandler = arg0;
        this.editable = editable;
        this.locked = locked;
    }

    public com.google.gwt.user.client.ui.Widget getUi() {
        return ui;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setTitle(java.lang.String arg0) {
        this.title = arg0;
    }
}
