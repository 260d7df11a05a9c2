/*
 * Execution environment variant that adds a GridPreset to the inherited resources and shadow
 * process id. The preset stays null until setGridPreset is called, because the only constructor
 * takes no arguments.
 */
package com.zalvevio.client.thin.model.executionenvironment;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;

import java.io.Serializable;

public class ServerGridExecutionEnvironment extends ServerExecutionEnvironment implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private GridPreset gridPreset;

    public ServerGridExecutionEnvironment() {
    }

    public GridPreset getGridPreset() {
        return gridPreset;
    }

    public void setGridPreset(GridPreset gridPreset) {
        this.gridPreset = gridPreset;
    }
}
