package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

import java.awt.Color;

/**
 * An info provider that colors alignments.
 */
public interface AlignmentColorInfoProvider extends ColorInfoProvider
{
	/**
	 * Return the foreground color to use at position <code>alignmentPosition</code> in
	 * <code>multiSequence</code>. What it means for a position to be <i>selected</i> depends on use. E.g. for BlastX the amino acid should be regarded as
	 * selected in all columns between the nucleotides.
	 *
	 * @param multiSequence the sequence that we use
	 * @param alignmentPosition the position related to the multiSequence.
	 * @param selected if the base at <code>alignmentPosition</code> is selected,
	 * @return the Color to use for this position, or null if not info provider can color.
	 */
	Color getFgColor(MultiIndexer multiSequence, SequencePart sequencePart, int alignmentPosition, boolean selected);

	/**
	 * Return the background color to use at position <code>alignmentPosition</code> in
	 * <code>multiSequence</code>. What it means for a position to be <i>selected</i> depends on use. E.g. for BlastX the amino acid should be regarded as
	 * selected in all columns between the nucleotides.
	 *
	 * @param multiSequence the sequence that we use
	 * @param alignmentPosition the position related to the multiSequence.
	 * @param selected if the base at <code>alignmentPosition</code> is selected,
	 * @return the Color to use for this position, or null if not info provider can color.
	 */
	Color getBgColor(MultiIndexer multiSequence, SequencePart ignoredBecauseAlignment, int alignmentPosition, boolean selected);
}
