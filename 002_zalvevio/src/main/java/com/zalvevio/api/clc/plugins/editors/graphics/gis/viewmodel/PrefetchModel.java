package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;

public interface PrefetchModel extends TrackSessionViewModel {
	/**
	 * This ID is used in identifying a track session view model type.
	 */
	String ID = "Prefetch";
	
	/**
	 * Returns the prefetch amount to use at the given granularity.
	 */
	int getPrefetch(Granularity granularity);
}
