package com.zalvevio.client.thin.gui.selectors.clcurl.impl;

public class NodeLoaded<T> implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public NodeLoaded() {
    }

    public java.lang.Object nodeModelLoaded(com.zalvevio.client.thin.model.tree.CLCTreeItem arg0) {
        // TODO-THIN
        return null;
    }
}
