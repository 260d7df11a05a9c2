package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.match.DefaultMatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblyMatchColorSidePanelModel;

/**
 * <p>
 * Defines the default color model of an assembly read.</p>
 *
 */
public class DefaultAssemblyMatchColorSidePanelModel extends AssemblyMatchColorSidePanelModel {

	/**
	 * The constructor, assigning the correct type of model.
	 */
	public DefaultAssemblyMatchColorSidePanelModel() {
		super(new DefaultMatchColorModel());
	}

	/**
	 * Resets the matchcolor model to defaults.
	 */
	@Override
	public void setToFactory() {
		// The defaults are copied in through save/load, so the existing colour model instance is
		// kept and only its values change.
		DefaultMatchColorModel newInstance = new DefaultMatchColorModel();
		State state = newInstance.save();
		getMatchColorModel().load(state);
	}
}
