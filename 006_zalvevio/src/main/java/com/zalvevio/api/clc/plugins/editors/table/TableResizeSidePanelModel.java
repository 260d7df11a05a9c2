/*
 * Holds the column resize mode chosen in a side panel, starting as MANUAL. It saves the mode as
 * its VALUES index under "resize_mode" and notifies listeners when a load or a setter changes it.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

public class TableResizeSidePanelModel extends SidePanelModel {

    private TableResizeMode resizeMode = TableResizeMode.MANUAL;
    private static final String RESIZE_MODE = "resize_mode";

    public TableResizeSidePanelModel(String title) {
        super(title);
    }

    public TableResizeSidePanelModel() {
        this("Column width");
    }

    /**
     * A missing key keeps the current mode and fires nothing. A stored index outside 0 to
     * VALUES.size()-1 is ignored. A valid index fires a change even if it equals the current mode.
     */
    protected void loadModel(State model) {
        Integer i = model.get(RESIZE_MODE, Integer.class);
        if (i != null) {
            int index = i;
            if (0 <= index && index < TableResizeMode.VALUES.size()) {
                this.resizeMode = TableResizeMode.VALUES.get(index);
                fireModelChanged();
            }
        }
    }

    protected State saveModel() {
        State map = new State();
        // intValue matches the mode's position in VALUES, so loadModel restores the same instance.
        map.put(RESIZE_MODE, resizeMode.intValue());
        return map;
    }

    @Override
    public String getId() {
        return "TableResizeSidePanelModel";
    }

    public void setResizeMode(TableResizeMode resizeMode) {
        // Identity comparison is enough because only the two shared instances exist. Setting the
        // current mode fires nothing.
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            fireModelChanged();
        }
    }

    public TableResizeMode getResizeMode() {
        return resizeMode;
    }
}
