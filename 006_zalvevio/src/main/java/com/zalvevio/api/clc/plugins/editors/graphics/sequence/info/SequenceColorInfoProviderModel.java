/*
 * Gives foreground and background colors for a position read through a BasicIndexer, with a flag
 * for the first or last base in a part.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;

import java.awt.Color;

public interface SequenceColorInfoProviderModel extends ColorInfoProviderModel {
	public Color getFgColor(BasicIndexer indexer, int pos, boolean isFirstOrLastBaseInPart);
	public Color getBgColor(BasicIndexer indexer, int pos, boolean isFirstOrLastBaseInPart);
}
