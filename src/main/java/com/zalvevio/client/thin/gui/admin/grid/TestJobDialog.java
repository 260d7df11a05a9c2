package com.zalvevio.client.thin.gui.admin.grid;

public class TestJobDialog implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset gp;

    public TestJobDialog() {
    }

    public TestJobDialog(com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset gp) {
        this.gp = gp;
    }

    public java.lang.Object cancel() {
        // TODO-THIN
        return null;
    }
}
