/*
 * Holds one persisted flag that chooses between the projection view and the correlation view, with
 * projection as the default. loadModel and saveModel map the flag to the "projection" key, and
 * changes notify listeners through fireModelChanged.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

public final class SelectPcaViewSidePanelModel extends SidePanelModel {
	
    private static final String UKEY_PROJ = "projection";
    private boolean isProjection = true;
    
    public SelectPcaViewSidePanelModel() {
        super("Projection/Correlation");
    }
    
	public void loadModel(State model) {
    	// If the key is missing, the current value is kept instead of failing.
    	isProjection = model.get(UKEY_PROJ, Boolean.class, isProjection);
    	fireModelChanged();
    }

	public State saveModel() {
    	State map = new State();
    	map.put(UKEY_PROJ, isProjection);
		return map;
	}

	@Override
	public String getId() {
		return "Projection/Correlation";
	}

	public boolean isProjection() {
		return isProjection;
	}

	public void setProjection(boolean isProjection) {
		// Listeners are notified only on a real change, unlike setToFactory, which always fires.
		if (this.isProjection != isProjection) {
			this.isProjection = isProjection;
			fireModelChanged();
		}
	}

	public final void setToFactory() {
		setExpanded(true);
		isProjection = true;
		fireModelChanged();
	}
}
