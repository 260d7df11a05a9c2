/*
 * Plot model that is also a PositionalEvaluator over a BasicIndexer and gives a graph color for
 * each position and element length.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;

import java.awt.Color;

public interface SequencePlotInfoProviderModel extends PlotInfoProviderModel, PositionalEvaluator<BasicIndexer> {
	public Color getGraphColor(BasicIndexer indexer, int pos, int elementLength);
}
