/*
 * Draws one reading frame's translation for a single sequence in a cluster, where the base class
 * works against the cluster's main indexer. The node also keeps a sub-indexer for its own sequence
 * part, which it uses to choose the sequence to translate and to colour codons. Codons are
 * coloured by comparing them with the original symbols. The selected region is cached so that
 * drawing keeps a region when the selection is cleared.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.plugins.editors.graphics.sequence.drawing.AbstractTranslateNode;

import java.awt.Color;

public class SequenceClusterTranslateNode extends AbstractTranslateNode {


	/**
	 * Indexer over this node's own sequence part, built from the MultiIndexer; the inherited
	 * indexer is the main indexer.
	 */
	private final BasicIndexer subIndexer;
	/**
	 * Most recent non-null selection, returned whenever the main indexer has no selection.
	 */
	private Region lastRegion;

	public SequenceClusterTranslateNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider,
                                        SequenceTypeCanvasRendererContext canvasRendererContext,
                                        MultiIndexer multiIndexer,
                                        SequencePart sequencePart, AbstractTranslateInfoProviderModel dataProviderModel, int frame, boolean positive) {
		super(letterPositionProvider, linePositionProvider, canvasRendererContext, dataProviderModel, multiIndexer.getMainIndexer(), frame, positive);
		subIndexer = new DefaultBasicIndexer(multiIndexer, sequencePart);
		// Starts as the whole main sequence, so before any selection is seen the full length is
		// used, for example 0 to 1200 for a 1200-symbol consensus.
		lastRegion = new Region(0, indexer.getLength());
	}



	protected Sequence getSequence() {

		// subIndexer is still null while the superclass constructor runs, so a call made then
		// falls back to the main indexer's sequence.
		if(subIndexer!=null) {
			return subIndexer.getSequence();
		}

		return indexer.getSequence();
	}



	protected Region getSelectedRegion() {
		Region r = indexer.getSelection();
		// Each non-null selection replaces the cache. A null selection returns the previous one
		// instead of null, so callers never receive null.
		if(r==null) r = lastRegion; else lastRegion = r;
		return r;
	}


	protected BasicIndexer getSubIndexer() {
		return subIndexer;
	}

	/**
	 * symbols and origSymbols must each hold at least three entries, since the three positions of
	 * a codon are compared.
	 */
	protected Color getColor(byte symbols[], byte amino, byte[] origSymbols, byte aminoVera) {

		// Uses reference equality, so when this row is the main sequence itself the base colouring
		// applies unchanged.
		if(subIndexer.getSequence()==indexer.getSequence()) {
			return super.getColor(symbols, amino, origSymbols, aminoVera);
		}

		// A changed amino acid wins over everything else and gives red. When the amino acid is the
		// same, three identical codon symbols give black, and any differing symbol gives orange.
		// For example, codon symbols differing only in the third position but yielding the same
		// amino acid are drawn orange.
		if(amino != aminoVera) return ColorTools.RED;

		if(symbols[0] == origSymbols[0] &&
		   symbols[1] == origSymbols[1] &&
		   symbols[2] == origSymbols[2]) {
			return ColorTools.BLACK;
		}
		return ColorTools.ORANGE;
	}

}
