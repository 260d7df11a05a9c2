/*
 * Draws the residue letters of one alignment row, mapping alignment columns to positions in that
 * row's sequence through a per-row indexer built from the shared multi-indexer and the row's
 * sequence part. The inherited drawing code calls prepareDrawing to pick up the current color
 * providers, then asks getSymbolAt, getSymbolColor and getTextColor column by column. getSymbolAt
 * answers with small negative codes for special cases: -2 when nothing is drawn, -1 when the
 * indexer maps the column to a negative sequence position, and -3 when dots are on and the residue
 * matches the first sequence. A symbol iterator and the last position read are kept between calls,
 * so consecutive columns read forward without repositioning; internalDraw clears both at the start
 * of every pass.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.AbstractSequenceLetterNode;

import java.awt.Color;
import java.awt.Graphics2D;

public class AlignmentResidueNode extends AbstractSequenceLetterNode {
    private final MultiIndexer multiIndexer;
    private final BasicIndexer basicIndexer;
    private final SequencePart sequencePart;
    private ColorInfoProviderModel bgColorProvider = null;
    private ColorInfoProviderModel fgColorProvider = null;
    private LineColorInfoProviderModel lineColorProvider = null;
    private Color lineColor = null;
    /**
     * Starts at -2 so that -2 + 1 = -1 never equals a real position, which forces the first read
     * to call moveTo.
     */
    private int lastPosition = -2;
    /**
     * Created lazily by getSymbolAt from this row's sequence and dropped by internalDraw.
     */
    private MovableByteIterator symbolIterator;

    public AlignmentResidueNode(PositionProvider startProvider, PositionProvider endProvider, SequenceTypeEditor sequenceTypeEditor, MultiIndexer multiIndexer, SequencePart sequencePart, boolean complemented, Source<CompactnessMode> compactnessModeSource) {
        super(startProvider, endProvider, sequenceTypeEditor, complemented, compactnessModeSource);

        this.multiIndexer = multiIndexer;
        this.sequencePart = sequencePart;
        // Answers start, end and per-column sequence position for this row alone; every column
        // test below goes through it.
        this.basicIndexer = new DefaultBasicIndexer(multiIndexer, sequencePart);
        // Must come after basicIndexer is set, because the alphabet check reads the sequence
        // through it; the mode is fixed for the node's lifetime.
        this.shortNameMode = this.isProteinAlphabetMismatch();
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g, boolean hideText, DrawingLayer drawingLayer, int firstIndex, int lastIndex, double topBound) {
        // Clearing the iterator state makes the first symbol of each pass create a fresh iterator
        // and move it explicitly, rather than continuing from wherever the previous pass stopped.
        this.lastPosition = -2;
        this.symbolIterator = null;
        return super.internalDraw(g, hideText, drawingLayer, firstIndex, lastIndex, topBound);
    }

    @Override
    protected void prepareDrawing() {
        SequenceInfoModel sequenceInfoModel = sequenceTypeEditor.getEditorModel().getSequenceInfoModel();
        this.fgColorProvider = sequenceInfoModel.getFgColorProvider();
        this.bgColorProvider = sequenceInfoModel.getBgColorProvider();
        this.lineColorProvider = sequenceInfoModel.getLineColorProvider();
        // Reset first so that without a line color provider the field stays null, which
        // getTextColor then returns when there is no foreground provider.
        this.lineColor = null;
        if (this.lineColorProvider != null) {
            this.lineColor = this.lineColorProvider.getLineColor(this.basicIndexer.getSequence());
        }
    }

    @Override
    protected Alphabet getAlphabet() {
        return this.getMainSequence().getAlphabet();
    }

    private Sequence getMainSequence() {
        return this.basicIndexer.getSequence();
    }

    @Override
    protected byte getSymbolAt(int position) {
        // The row covers columns from start inclusive to end exclusive; anything outside draws
        // nothing.
        if (position < this.basicIndexer.getSequenceStart() || this.basicIndexer.getSequenceEnd() <= position) {
            return -2;
        }

        int posInSequence = this.basicIndexer.getSequencePosition(position);
        // In this mode only the middle position of each codon carries a symbol
        if (this.shortNameMode && posInSequence >= 0 && posInSequence % 3 != 1) {
            return -2;
        }
        if (posInSequence < 0) {
            return -1;
        }

        // Codon positions collapse to residue indexes here; e.g. position 4 passes the % 3 check
        // (4 % 3 = 1) and reads residue 4 / 3 = 1, while positions 3 and 5 already returned -2.
        if (this.shortNameMode) {
            posInSequence /= 3;
        }

        // The reference is the first locator returned by the multi-indexer; the comparison is
        // skipped for the reference row itself and when the reference has a negative position in
        // this column, in which case the residue is drawn normally.
        if (this.sequenceTypeEditor.getEditorModel().getLayoutModel().showAlignmentDots()) {
            byte val = this.getMainSequence().getResidueIndexAt(posInSequence);
            SequenceLocator mainSequenceLocator = (SequenceLocator) this.multiIndexer.getSequenceLocators(true, true).next();
            if (!mainSequenceLocator.equals(this.sequencePart.locator())) {
                int posInMainSequence = this.multiIndexer.getSequencePosition(mainSequenceLocator, 0, position);
                if (posInMainSequence >= 0) {
                    Sequence mainSequence = this.multiIndexer.getSequence(mainSequenceLocator);
                    byte mainVal = mainSequence.getResidueIndexAt(posInMainSequence);
                    // Residue equal to the first sequence's is drawn as a dot
                    if (mainVal == val) {
                        return -3;
                    }
                }
            }
        }

        if (this.symbolIterator == null) {
            this.symbolIterator = this.getMainSequence().getSymbolIterator();
        }

        // Sequential reads skip the seek: after drawing position 10, a request for 11 just calls
        // next, while 13 moves first. In codon mode columns 1, 4 and 7 become 0, 1 and 2, so they
        // also stay sequential.
        if (posInSequence != this.lastPosition + 1) {
            this.symbolIterator.moveTo(posInSequence);
        }

        // When the iterator is exhausted the column draws nothing and lastPosition is left
        // unchanged, so the next call seeks again.
        if (this.symbolIterator.hasNext()) {
            this.lastPosition = posInSequence;
            return this.symbolIterator.next();
        } else {
            return -2;
        }
    }

    @Override
    protected Color getSymbolColor(int lastIndex) {
        // The call depends on the provider type; any other provider yields white.
        if (this.bgColorProvider == null) {
            // Without a background provider no color is returned at all, unlike the white fallback
            // for unknown provider types.
            return null;
        } else if (this.bgColorProvider instanceof SequenceColorInfoProviderModel) {
            return ((SequenceColorInfoProviderModel)this.bgColorProvider).getBgColor(this.basicIndexer, lastIndex, this.complemented);
        } else if (this.bgColorProvider instanceof AlignmentColorInfoProviderModel) {
            return ((AlignmentColorInfoProviderModel)this.bgColorProvider).getBgColor(this.multiIndexer, this.sequencePart, lastIndex, this.complemented);
        } else {
            return Color.WHITE;
        }
    }

    @Override
    protected Color getTextColor(int lastIndex) {
        // Columns outside this row's range get light gray text regardless of providers; inside, a
        // missing foreground provider falls back to the row's line color and an unknown provider
        // type to black.
        if (lastIndex < this.basicIndexer.getSequenceStart() || this.basicIndexer.getSequenceEnd() <= lastIndex) {
            return Color.LIGHT_GRAY;
        } else if (this.fgColorProvider == null) {
            return this.lineColor;
        } else if (this.fgColorProvider instanceof SequenceColorInfoProviderModel) {
            return ((SequenceColorInfoProviderModel)this.fgColorProvider).getFgColor(this.basicIndexer, lastIndex, this.complemented);
        } else {
            return this.fgColorProvider instanceof AlignmentColorInfoProviderModel ? ((AlignmentColorInfoProviderModel)this.fgColorProvider).getFgColor(this.multiIndexer, this.sequencePart, lastIndex, this.complemented) : Color.BLACK;
        }
    }

    // True when a protein row is shown in an alignment whose reference is not protein
    private boolean isProteinAlphabetMismatch() {
        // Without a main locator the mode is always off.
        SequenceLocator mainSequenceLocator = this.multiIndexer.getMainLocator();
        if (mainSequenceLocator == null) {
            return false;
        } else if (this.sequencePart.isSpecial() && this.getAlphabet() == AlphabetTools.getProteinAlphabet() && 0 < this.multiIndexer.getSequenceCount(false, true) && this.multiIndexer.getAlphabet() != AlphabetTools.getProteinAlphabet()) {
            return true;
        } else {
            return !this.sequencePart.isSpecial() && this.getAlphabet() == AlphabetTools.getProteinAlphabet() && this.multiIndexer.getSequence(mainSequenceLocator).getAlphabet() != AlphabetTools.getProteinAlphabet();
        }
    }
}
