package com.zalvevio.client.thin.model.executionenvironment;

public class ServerGridExecutionEnvironment implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset gridPreset;

    public ServerGridExecutionEnvironment() {
    }

    public com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset getGridPreset() {
        return gridPreset;
    }
}
