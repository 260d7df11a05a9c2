package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

import java.awt.Color;

/** An info provider model for calculation of colors for an alignment */
public interface AlignmentColorInfoProviderModel extends ColorInfoProviderModel
{

	/**
	 Gets the foreground color (letter color), if any (may be <code>null</code>)
	 @param aligner the aligner context
	 @param part the row (sequence part) index
	 @param col the column index within the row sequence part
	 @param withGaps whether gaps are taken into account
	 @return the <code>Color</code> or <code>null</code> if no color should
	 be applied
	 */
	Color getFgColor(MultiIndexer aligner, SequencePart part, int col, boolean withGaps);

	/**
	 Gets the background color
	 @param aligner the aligner context
	 @param part the row (sequence part) index
	 @param col the column index within the row sequence part
	 @param withGaps whether gaps are taken into account
	 @return the <code>Color</code> or <code>null</code> if no color should
	 be applied
	 */
	Color getBgColor(MultiIndexer aligner, SequencePart part, int col, boolean withGaps);

}
