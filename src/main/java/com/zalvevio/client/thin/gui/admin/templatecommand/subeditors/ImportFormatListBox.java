package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

public class ImportFormatListBox implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private boolean itemCount;
    private java.lang.Object selectedFormat;
    private boolean enabled;
    private int selectedIndex;
    private java.lang.String styleName;

    public ImportFormatListBox() {
    }

    public ImportFormatListBox(boolean arg0, java.lang.Object arg1) {
        this.itemCount = arg0;
        this.selectedFormat = arg1;
    }

    public void addChangeListener(com.google.gwt.user.client.ui.ChangeListener arg0) {
        // TODO-THIN
    }

    public boolean getItemCount() {
        return itemCount;
    }

    public java.lang.Object getSelectedFormat() {
        return selectedFormat;
    }

    public java.lang.Object populateFromServer() {
        // TODO-THIN
        return null;
    }

    public java.lang.Object populateFromServer(java.lang.String arg0) {
        // TODO-THIN
        return null;
    }

    public void setEnabled(boolean arg0) {
        this.enabled = arg0;
    }

    public void setSelectedIndex(int arg0) {
        this.selectedIndex = arg0;
    }

    public void setStyleName(java.lang.String arg0) {
        this.styleName = arg0;
    }
}
