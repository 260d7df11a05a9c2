/*
 * Stores one choice for the PCA view, the projection or the correlation plot, with projection as
 * the default. setProjection and loadModel notify listeners, and the choice is saved under the key
 * "projection".
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

/**
 * Model for selecting if the projection or correlation plot should be shown in the PCA view.
 */
public final class SelectPcaViewSidePanelModel extends SidePanelModel {

    private static final String UKEY_PROJ = "projection";

    private boolean isProjection;

    public SelectPcaViewSidePanelModel() {
        super("Projection/Correlation");
        this.isProjection = true;
    }

    public void loadModel(State state) {
        // A state without the key keeps the current value; listeners are notified even when
        // nothing changed.
        isProjection = (Boolean) state.get(UKEY_PROJ, Boolean.class, isProjection);
        fireModelChanged();
    }

    public State saveModel() {
        State state = new State();
        state.put(UKEY_PROJ, isProjection);
        return state;
    }

    @Override
    public String getId() {
        return "Projection/Correlation";
    }

    public boolean isProjection() {
        return isProjection;
    }

    public void setProjection(boolean projection) {
        if (isProjection != projection) {
            isProjection = projection;
            fireModelChanged();
        }
    }

    public final void setToFactory() {
        // Factory reset also expands the panel and always fires a change.
        setExpanded(true);
        isProjection = true;
        fireModelChanged();
    }

}
