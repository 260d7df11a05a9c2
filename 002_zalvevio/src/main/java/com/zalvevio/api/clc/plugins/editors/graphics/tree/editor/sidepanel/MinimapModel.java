package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

/**
 * A model for keeping track of the expanded/collapsed state of the Minimap
 * panel
 *
 */
public class MinimapModel extends SidePanelModel {

    /**
     * Create an MinimapModel
     */
    public MinimapModel() {
        super("Minimap");
    }

    /**
     * Return the ID of this model
     *
     * @return the ID
     */
    @Override
    public String getId() {
        return "MinimapModel";
    }

    /**
     * Load the model from the given state
     */
    protected void loadModel(State state) {
    }

    /**
     * Save this model to a state
     *
     * @return the state
     */
    protected State saveModel() {
        // Nothing is persisted: saving gives an empty state, and loadModel reads nothing back.
        return new State();
    }
}
