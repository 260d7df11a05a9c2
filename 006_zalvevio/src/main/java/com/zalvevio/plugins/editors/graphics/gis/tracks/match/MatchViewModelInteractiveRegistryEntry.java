/*
 * Registry entry for the match track's view model that passes the interactive widget factory to
 * AbstractMatchViewModelRegistryEntry; INSTANCE is its only instance.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelInteractiveRegistryEntryWidgetFactory;

public class MatchViewModelInteractiveRegistryEntry extends AbstractMatchViewModelRegistryEntry {
	
	public static final MatchViewModelInteractiveRegistryEntry INSTANCE = new MatchViewModelInteractiveRegistryEntry();
	private MatchViewModelInteractiveRegistryEntry() {
		super(new TrackViewModelInteractiveRegistryEntryWidgetFactory());
	}
	
}
