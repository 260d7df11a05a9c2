package com.zalvevio.client.thin.gui.admin.grid;

public class GridTypeListBox implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object selectedType;
    private boolean enabled;
    private java.lang.String width;

    public GridTypeListBox() {
    }

    public GridTypeListBox(java.lang.Object gridType) {
        this.selectedType = gridType;
    }

    public void addChangeHandler(com.google.gwt.event.dom.client.ChangeHandler arg0) {
        // TODO-THIN
    }

    public java.lang.Object getSelectedType() {
        return selectedType;
    }

    public void setEnabled(boolean arg0) {
        this.enabled = arg0;
    }

    public void setWidth(java.lang.String arg0) {
        this.width = arg0;
    }
}
