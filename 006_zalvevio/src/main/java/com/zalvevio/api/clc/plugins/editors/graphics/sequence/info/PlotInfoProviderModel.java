/*
 * Plot settings model: graph height and show mode from InfoProviderConstants, a graph color, a
 * float value formatted as text, and the set of supported aggregates.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Aggregate;

import java.awt.Color;
import java.util.Set;

public interface PlotInfoProviderModel extends InfoProviderModel {
	public InfoProviderConstants.GraphHeight getGraphHeight();
	public InfoProviderConstants.ShowMode getShowMode();
	public Color getGraphColor();
	public String getFormattedValue(float value);
	public Set<Aggregate> getSupportedAggregates();
}
