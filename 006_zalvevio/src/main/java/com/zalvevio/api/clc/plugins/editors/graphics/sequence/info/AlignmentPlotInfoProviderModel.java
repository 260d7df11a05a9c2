package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

import java.awt.Color;

/** An info provider model for calculation of plots for an alignment */
public interface AlignmentPlotInfoProviderModel extends PlotInfoProviderModel, PositionalEvaluator<MultiIndexer>
{

	/** Gets the graph color, if any (may be <code>null</code>)
	 * @param aligner the aligner context
	 * @param offset the column position
	 * @param pd the point difference
	 * @return the <code>Color</code> or <code>null</code> if no color should
	 *         be applied
	 */
	Color getGraphColor(MultiIndexer aligner, int offset, int pd);

	/** Gets the canvas name
	 * @return the canvas name
	 */
	String getCanvasName();
}
