package com.zalvevio.client.thin.gui.views;

public class GridPresetView implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset gridPreset;

    public GridPresetView() {
    }

    public GridPresetView(com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset gridPreset) {
        this.gridPreset = gridPreset;
    }
}
