/*
 * Side-panel settings section titled "Label settings" that starts collapsed and keeps no state of
 * its own.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.State;

public class LabelSettingsModel extends NodeSettingsModel {

    public LabelSettingsModel(NodeLayoutModel nodeLayoutModel) {
        super(nodeLayoutModel);
        setTitle("Label settings");
        setExpanded(false);

    }

    @Override
    public String getId() {
        return "LabelSettings";
    }

    /**
     * There is nothing to reset, save or load, so these hooks are empty and saving returns an
     * empty State.
     */
    @Override
    public void setToFactory() {

    }

    @Override
    protected State saveModel() {
        return new State();
    }

    @Override
    protected void loadModel(State model) {
    }
}
