/*
 * Colours codons in a translation-frame layer for one strand of a sequence cluster by comparing
 * them with the main sequence. The superclass is built on the cluster's main indexer, while
 * indexer2 wraps the multi-indexer with the given strand and supplies the sequence that is
 * translated. codonColor defers to the superclass when both indexers hold the same sequence
 * object. Otherwise a different amino acid gives red, identical codons give black, and the same
 * amino acid with different bases gives orange.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.plugins.editors.graphics.sequence.TranslationFrameLayer;

import java.awt.Color;

public class SequenceClusterColorProvider extends TranslationFrameLayer {

	private final BasicIndexer indexer2;
	/**
	 * Holds the last non-null selection and starts as the whole main indexer, so
	 * getSelectionRegion always has a region to return.
	 */
	private Region lastSelection;
	
	public SequenceClusterColorProvider(PositionProvider provider, PositionProvider drawableProvider, SequenceTypeEditor editor, MultiIndexer indexer, SequencePart protoStrand, AbstractTranslateInfoProvider translateInfoProvider, int frame, boolean arrowIsLeft) {
		super(provider, drawableProvider, editor, translateInfoProvider, indexer.getMainIndexer(), frame, arrowIsLeft);
		indexer2 = new DefaultBasicIndexer(indexer, protoStrand);	
		lastSelection = new Region(0, this.indexer.getLength());
	}
	
	@Override
	protected Sequence getTranslatedSequence() {
		if(indexer2 != null) {
			return indexer2.getSequence();
		} else {
			return indexer.getSequence();
		}
	}
			
	@Override
	protected Region getSelectionRegion() {
		// A null selection falls back to the remembered one; for example, selecting 10–20 and then
		// clearing the selection still returns 10–20.
		Region region = indexer.getSelection();
		if(region == null) {
			region = lastSelection;
		} else {
			lastSelection = region;
		}
		return region;
	}

	@Override
	protected BasicIndexer getIndexer() {
		return indexer2;
	}
	
	@Override
	protected Color codonColor(byte[] mainChars, byte mainAA, byte[] chars, byte aa) {
		// Identity comparison: only when the strand's sequence is the main sequence object itself
		// does the superclass colouring apply.
		if(indexer2.getSequence() == indexer.getSequence()) {
			return super.codonColor(mainChars, mainAA, chars, aa);
		}
		if(mainAA != aa) {
			return ColorTools.RED;
		}
		// Compares the three bases of each codon, so both arrays must hold at least three entries.
		if(mainChars[0] == chars[0] && mainChars[1] == chars[1] && mainChars[2] == chars[2]) {
			return ColorTools.BLACK;
		}
		return ColorTools.ORANGE;
	}

}
