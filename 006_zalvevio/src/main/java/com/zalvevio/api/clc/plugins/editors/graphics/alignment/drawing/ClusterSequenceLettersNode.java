/*
 * Supplies the letters and colours for one sequence part drawn inside a multi-sequence view,
 * translating view positions into that sequence's positions through a basic indexer built from the
 * multi-indexer and the part. getSymbol returns a residue symbol or a negative code: -1 for a gap,
 * -3 when alignment dots are on and the residue equals the main sequence's residue at that
 * position, and -2 in the remaining cases. When a protein sequence is shown against non-protein
 * sequences, each residue covers three positions and only the middle one yields a symbol.
 * Foreground and background colours depend on which kind of colour provider the sequence info
 * model holds. A symbol iterator is cached across getSymbol calls and reset at the start of each
 * draw.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsPrinterCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AbstractSequenceLettersNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

import java.awt.Color;
import java.awt.Graphics2D;

import org.slf4j.Logger;

public class ClusterSequenceLettersNode extends AbstractSequenceLettersNode {
    
    private static final Logger LOGGER = ClcLogger.UserInterface;
    
    private ColorInfoProviderModel bgColorFactory = null;
    private ColorInfoProviderModel fgColorFactory = null;
    private LineColorInfoProviderModel lineColorFactory = null;
    private Color lineColor = null;
    private final MultiIndexer multiIndexer;
    private final SequencePart sequencePart;
    private final BasicIndexer basicIndexer;
    /**
     * -2 ensures the first lookup of a draw never counts as following on from the previous index,
     * so the iterator is always moved there.
     */
    private int previousIndex = -2;
    private MovableByteIterator symbolIterator;

    public ClusterSequenceLettersNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer, SequencePart sequencePart, boolean positiveStrand, Source<CompactnessMode> compactness, GraphicsPrinterCanvasRendererFactory canvasRendererFactory) {
        super(letterPositionProvider, linePositionProvider, canvasRendererContext, positiveStrand, compactness, canvasRendererFactory);
        this.multiIndexer = multiIndexer;
        this.sequencePart = sequencePart;
        this.basicIndexer = new DefaultBasicIndexer(multiIndexer, sequencePart);
        // Computed last, because isLong reads multiIndexer, sequencePart and the alphabet from
        // basicIndexer.
        this.isLong = isLong();
    }
    
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double offset) {
    	// Only the bottom-most layer draws letters; every other layer returns without drawing.
    	if (!DrawingLayer.isBottomMost(drawingLayer)) {
    		return DrawingResult.NORMAL;
    	}
    	// Clearing the cached iterator and index makes each draw pass start from a fresh position
    	// rather than continue from the previous pass.
    	previousIndex = -2;
    	symbolIterator = null;
		return super.internalDraw(g2d, drawOutline, drawingLayer, start, end, offset);
	}

	@Override
    protected void setColorProviders() {
        SequenceInfoModel seqInfoModel = editorModel.getSequenceInfoModel();
        fgColorFactory = seqInfoModel.getFgColorProvider();
        bgColorFactory = seqInfoModel.getBgColorProvider();
        lineColorFactory = seqInfoModel.getLineColorProvider();
        // Reset so a removed line colour provider does not leave a stale colour, which getFgColor
        // uses as its fallback.
        lineColor = null;
        if (lineColorFactory != null) {
            lineColor = lineColorFactory.getLineColor(basicIndexer.getSequence());
        }
    }

    @Override
    protected Alphabet getAlphabet() {
    	return getSequence().getAlphabet();
    }

	private BasicSequence getSequence() {
		return basicIndexer.getBasicSequence();
	}
	
    @Override
    protected byte getSymbol(int position) {
    	int index = 0;
    	// Only positions in [sequence start, sequence end) are looked up; all others yield -2.
    	if (position >= basicIndexer.getSequenceStart() && basicIndexer.getSequenceEnd() > position) {
	        index = basicIndexer.getSequencePosition(position);
	        // In long mode indices 0, 1 and 2 share one residue; only index 1 gives a symbol, and
	        // after the division below it reads residue 0.
	        if (isLong && index >= 0 && index %3 !=1) {
	        	return -2;
	        }
	        if (index < 0) { //gap
	            return -1;
	        } else {
	        	if (isLong) {
	        		index /= 3;
	        	}
	        	// The main sequence is the first locator returned by the multi-indexer; a gap in
	        	// the main sequence (mainIndex < 0) or this part being the main sequence skips the
	        	// dot check.
	        	if (editorModel.getLayoutModel().showAlignmentDots()) {
					byte residue = getSequence().getResidueIndexAt(index);
					SequenceLocator mainSequenceLocator = (SequenceLocator) multiIndexer.getSequenceLocators(true, true).next();
					if (!mainSequenceLocator.equals(sequencePart.locator())) {
						int mainIndex = multiIndexer.getSequencePosition(mainSequenceLocator, 0, position);
						if (mainIndex >= 0) {
							Sequence mainSequence = multiIndexer.getSequence(mainSequenceLocator);
							byte mainResidue = mainSequence.getResidueIndexAt(mainIndex);
							if (mainResidue == residue) {
								return -3;
							}
						}
					}
	        	}
	        	if (symbolIterator == null) {
	        		symbolIterator = getSequence().getSymbolIterator();
	        	}
        		// Sequential reads advance the iterator with next(); only a jump costs a moveTo.
        		if (index != previousIndex + 1) {
        			symbolIterator.moveTo(index);
        		}
        		if (symbolIterator.hasNext()) {
        			previousIndex = index;
        			return symbolIterator.next();
        		}
        		else {
        			return -2;
        		}
	        }
    	}
    	return -2;
    }

    @Override
    protected Color getBgColor(int position) {
    	// No background provider means no background colour at all.
    	if (bgColorFactory == null) {
    		return null;
    	} else {
    		ColorInfoProviderModel infoProviderModel = bgColorFactory;
    		// Sequence providers get the basic indexer, alignment providers the multi-indexer and
    		// part; any other provider type logs a warning and gets white.
    		if (infoProviderModel instanceof SequenceColorInfoProviderModel) {
				return ((SequenceColorInfoProviderModel) infoProviderModel).getBgColor(basicIndexer, position, positiveStrand);
    		} else if (infoProviderModel instanceof AlignmentColorInfoProviderModel) {
				return ((AlignmentColorInfoProviderModel) infoProviderModel).getBgColor(multiIndexer, sequencePart, position, positiveStrand);
    		}
    		else {
    			LOGGER.warn("The default fall-through handler for providing a background color in ClusterSequenceLettersNode has been used. All implementations of ColorInfoProviderModel is expected to provide an explicit handler for this color.");
    			return Color.WHITE;
    		}
    	}
    }

    @Override
    protected Color getFgColor(int position) {
    	// Positions outside the sequence are light grey; without a foreground provider the line
    	// colour is used, which is null when there is no line colour provider.
    	if (position >= basicIndexer.getSequenceStart() && basicIndexer.getSequenceEnd() > position) {
    		if (fgColorFactory == null) {
    			return lineColor;
    		} else {
        		ColorInfoProviderModel infoProviderModel = fgColorFactory;
				if (infoProviderModel instanceof SequenceColorInfoProviderModel) {
    	        	return ((SequenceColorInfoProviderModel) infoProviderModel).getFgColor(basicIndexer, position, positiveStrand);
				} else if (infoProviderModel instanceof AlignmentColorInfoProviderModel) {
    	        	return ((AlignmentColorInfoProviderModel) infoProviderModel).getFgColor(multiIndexer, sequencePart, position, positiveStrand);
				}
				else {
					LOGGER.warn("The default fall-through handler for providing a foreground color in ClusterSequenceLettersNode has been used. All implementations of ColorInfoProviderModel is expected to provide an explicit handler for this color.");
					return Color.BLACK;
				}
    		}
    	}
    	return Color.LIGHT_GRAY;
    }
    
	/**
	 * True when this sequence uses the protein alphabet but is compared to non-protein sequences:
	 * for special parts that is the multi-indexer's alphabet, provided getSequenceCount(false,
	 * true) is positive, and for other parts it is the main sequence's alphabet. Without a main
	 * locator it is always false.
	 */
	private boolean isLong() {
		SequenceLocator mainSequenceLocator =  multiIndexer.getMainLocator();
		if (mainSequenceLocator == null) {
			return false;
		}
		if (sequencePart.isSpecial() && getAlphabet() == AlphabetTools.getProteinAlphabet() && 0 < multiIndexer.getSequenceCount(false, true) && multiIndexer.getAlphabet() != AlphabetTools.getProteinAlphabet()) {
			return true;
		}
		if (!sequencePart.isSpecial() && getAlphabet() == AlphabetTools.getProteinAlphabet() && multiIndexer.getSequence(mainSequenceLocator).getAlphabet() != AlphabetTools.getProteinAlphabet()) {
			return true;
		}
		return false;
	}
}
