/*
 * Keeps the list of grid presets as a server configuration module, with only a getter and setter
 * for that list.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.grid;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GridConfiguration extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Empty by default, and the getter returns this list itself; nothing here stops two presets
     * from sharing a name.
     */
    private List<GridPreset> gridPresets = new ArrayList<>();

    public GridConfiguration() {
    }

    public List<GridPreset> getGridPresets() {
        return gridPresets;
    }

    public void setGridPresets(List<GridPreset> gridPresets) {
        this.gridPresets = gridPresets;
    }
}
