package com.zalvevio.client.thin.gui;

public class HistoryTable implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.tree.CLCTreeItem isWaitingForData;

    public HistoryTable() {
    }

    public java.lang.Object clearClcObjectData() {
        // TODO-THIN
        return null;
    }

    public java.lang.Object populate(com.zalvevio.client.thin.model.viewer.ClcObjectThin arg0, com.zalvevio.client.thin.model.tree.CLCTreeItem arg1) {
        // TODO-THIN
        return null;
    }

    public void setIsWaitingForData(com.zalvevio.client.thin.model.tree.CLCTreeItem arg0) {
        this.isWaitingForData = arg0;
    }
}
