/*
 * Same as the interactive match view model entry, but it hands AbstractMatchViewModelRegistryEntry
 * the non-interactive widget factory; INSTANCE is its only instance.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelNonInteractiveRegistryEntryWidgetFactory;

public class MatchViewModelNonInteractiveRegistryEntry extends AbstractMatchViewModelRegistryEntry {
	
	public static final MatchViewModelNonInteractiveRegistryEntry INSTANCE = new MatchViewModelNonInteractiveRegistryEntry();
	private MatchViewModelNonInteractiveRegistryEntry() {
		super(new TrackViewModelNonInteractiveRegistryEntryWidgetFactory());
	}
	
}
