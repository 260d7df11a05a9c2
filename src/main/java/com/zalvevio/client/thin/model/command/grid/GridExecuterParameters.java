/*
 * Parameters for running a wrapped command on a grid. They hold the ServerCommandReference to run,
 * a GridPreset, a list of strings named dependsOn, and a placeholder flag. dependsOn starts as an
 * empty list, so a fresh instance lists no dependencies, and the flag defaults to false. The
 * command reference and the preset stay null until set.
 */
package com.zalvevio.client.thin.model.command.grid;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GridExecuterParameters extends ServerCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> dependsOn = new ArrayList<>();
    private ServerCommandReference gridExcutedCommand;
    private GridPreset gridPreset;
    /**
     * A primitive, so it reads false until set and can never be null.
     */
    private boolean placeholder;

    public GridExecuterParameters() {
    }

    public List<String> getDependsOn() {
        return dependsOn;
    }

    public ServerCommandReference getGridExcutedCommand() {
        return gridExcutedCommand;
    }

    public GridPreset getGridPreset() {
        return gridPreset;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public void setDependsOn(List<String> dependsOn) {
        this.dependsOn = dependsOn;
    }

    public void setGridExcutedCommand(ServerCommandReference gridExcutedCommand) {
        this.gridExcutedCommand = gridExcutedCommand;
    }

    public void setGridPreset(GridPreset gridPreset) {
        this.gridPreset = gridPreset;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }
}
