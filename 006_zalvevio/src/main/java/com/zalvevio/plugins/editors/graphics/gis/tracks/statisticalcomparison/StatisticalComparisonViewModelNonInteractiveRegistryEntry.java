/*
 * A single-instance registry entry that hands a non-interactive widget factory to the shared
 * statistical comparison entry; the private constructor leaves INSTANCE as the only instance.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.statisticalcomparison;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelNonInteractiveRegistryEntryWidgetFactory;

public class StatisticalComparisonViewModelNonInteractiveRegistryEntry
	extends AbstractStatisticalComparisonViewModelRegistryEntry {

    public static final StatisticalComparisonViewModelNonInteractiveRegistryEntry INSTANCE = new StatisticalComparisonViewModelNonInteractiveRegistryEntry();

    private StatisticalComparisonViewModelNonInteractiveRegistryEntry() {
	super(new TrackViewModelNonInteractiveRegistryEntryWidgetFactory());
    }
}
