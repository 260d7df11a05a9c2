/*
 * Single shared registry entry for expression comparison tracks, built with a non-interactive
 * widget factory.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.expressioncomparison;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelNonInteractiveRegistryEntryWidgetFactory;

public class ExpressionComparisonViewModelNonInteractiveRegistryEntry extends AbstractExpressionComparisonViewModelRegistryEntry {

	/**
	 * Created eagerly; the private constructor makes this the only instance.
	 */
	public static final ExpressionComparisonViewModelNonInteractiveRegistryEntry INSTANCE = new ExpressionComparisonViewModelNonInteractiveRegistryEntry();

	private ExpressionComparisonViewModelNonInteractiveRegistryEntry() {
		// Each construction creates its own new widget factory.
		super(new TrackViewModelNonInteractiveRegistryEntryWidgetFactory());
	}

}
