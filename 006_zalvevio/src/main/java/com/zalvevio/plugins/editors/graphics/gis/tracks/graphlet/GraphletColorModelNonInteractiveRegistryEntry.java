/*
 * Session registry entry whose default graphlet color model is a DefaultGraphletColorModel filled
 * with a darker shade of the standard graph color, whatever the track type. INSTANCE is a shared
 * singleton, and the protected constructor still allows subclasses.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graphlet;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graphlet.GraphletColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class GraphletColorModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<GraphletColorModel> {

	public static final GraphletColorModelNonInteractiveRegistryEntry INSTANCE = new GraphletColorModelNonInteractiveRegistryEntry();

	protected GraphletColorModelNonInteractiveRegistryEntry() {
	}

	@Override
	public GraphletColorModel createDefaultViewModel(TrackType<?> trackType) {
		return new DefaultGraphletColorModel(ColorTools.getDarker(ColorTools.GRAPH));
	}
}
