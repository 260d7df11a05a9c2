/*
 * Session view model registry entry, used through its shared INSTANCE, that creates a default base
 * graph color model from ColorTools.GRAPH for any track type.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.BaseGraphColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class BaseGraphColorModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<BaseGraphColorModel> {

	public static final BaseGraphColorModelNonInteractiveRegistryEntry INSTANCE = new BaseGraphColorModelNonInteractiveRegistryEntry();

	/**
	 * Protected, so other code uses INSTANCE while subclasses can still call it.
	 */
	protected BaseGraphColorModelNonInteractiveRegistryEntry() {
		// No public constructors
	}

	@Override
	public BaseGraphColorModel createDefaultViewModel(TrackType<?> trackType) {
		return new DefaultBaseGraphColorModel(ColorTools.GRAPH);
	}

}
