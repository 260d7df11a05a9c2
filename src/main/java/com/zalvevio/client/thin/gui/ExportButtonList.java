package com.zalvevio.client.thin.gui;

public class ExportButtonList implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.gui.FileDownloadForm downloadForm;

    public ExportButtonList() {
    }

    public java.lang.Object populate(com.zalvevio.client.thin.model.tree.CLCTreeItem arg0) {
        // TODO-THIN
        return null;
    }

    public void setDownloadForm(com.zalvevio.client.thin.gui.FileDownloadForm arg0) {
        this.downloadForm = arg0;
    }

    public java.lang.Object unPopulate() {
        // TODO-THIN
        return null;
    }
}
