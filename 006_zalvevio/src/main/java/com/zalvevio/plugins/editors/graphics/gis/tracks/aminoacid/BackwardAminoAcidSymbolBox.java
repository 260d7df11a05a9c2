/*
 * Builds the drawable outline for one amino acid symbol on a reverse-strand track, working from
 * the symbol's end toward its start. The constructor sets the end insertion position first. It
 * takes it from the previous box in a chain, or maps it from the end reference position, and then
 * applies a frameshift offset. Next it walks backward through the insertion position provider to
 * find the start, stepping over insertions and deletions listed in the symbol's mapping info.
 * Placement counts are written back into the symbol so the next chained box continues where this
 * one stopped, and the shape methods turn the positions into canvas paths through the translator.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDuplication;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BackwardAminoAcidSymbolBox extends AminoAcidSymbolBox {
    /**
     * Supplies both the insertion position provider read during construction and the
     * position-to-canvas mapping used by the shape methods.
     */
    PositionToCanvasTranslator translator;

    public BackwardAminoAcidSymbolBox(double yPosition, boolean first, boolean last, boolean oversize, PositionToCanvasTranslator translator, int refPositionStart, int refPositionEnd, double height, AminoAcidSymbolData symbol) {
        this(yPosition, first, last, oversize, symbol, translator, refPositionStart, refPositionEnd, height, null);
    }

    public BackwardAminoAcidSymbolBox(double yPosition, boolean first, boolean last, boolean oversize, AminoAcidSymbolData symbol, PositionToCanvasTranslator translator, int refPositionStart, int refPositionEnd, double height, BackwardAminoAcidSymbolBox previous) {
        super(yPosition, first, last, oversize, symbol);
        InsertionPositionProvider insPoser = translator.getInsertionPositionProvider();
        this.height = height;
        this.translator = translator;
        // A chained box whose symbol is not split shares its end with the previous box's start, so
        // consecutive boxes meet without a gap. When previous is given, symbol must not be null,
        // because isSplit is called on it.
        if(previous != null && !symbol.isSplit()) {
            this.endInsertionPosition = previous.getStartInsertionPosition();
        } else {
            this.endInsertionPosition = findStartPositionsOfFirst(symbol, refPositionEnd, insPoser);
        }
        // Must run after endInsertionPosition is assigned and before the frameshift shift below,
        // because findFrameshiftSkew reads that field; an end equal to the mapped refPositionEnd
        // gives a skew of 1.
        this.frameshiftSkew = findFrameshiftSkew(symbol, refPositionEnd, insPoser);

        if (symbol != null && symbol.isFrameshift()) {
            // Moves the end lower by the reference-minus-variant length of the first mapping entry
            // that ends after refPositionEnd; an entry spanning 3 reference positions with variant
            // length 1 moves it 2 columns.
            int variantLengthChange = getFrameshiftLengthChange(symbol, refPositionEnd, insPoser);
            endInsertionPosition -= variantLengthChange;
        }
        // With a variant, the start is found by walking backward from the end over refPositionEnd
        // - refPositionStart reference positions; without one it is a direct mapping of
        // refPositionStart.
        if (symbol != null && symbol.getAminoAcidVariant() != null) {
            this.startInsertionPosition = findEndPosition(symbol, endInsertionPosition, insPoser, previous, refPositionEnd-refPositionStart);
        } else {
            this.startInsertionPosition = insPoser.getInsertionPosition(refPositionStart);
        }
    }

    /**
     * Walks from insertionPositionStart toward lower insertion positions until toBePlaced
     * reference positions are consumed, and returns where it stops. Each outer step maps the
     * current insertion position to a reference position and checks the mapping entries that cover
     * the position before it. An insertion entry consumes budget inside the shown insertion
     * columns and can return early, and a deletion entry jumps over the deleted length without
     * spending budget. Otherwise the walk moves one reference step back. The used set limits each
     * entry to one application, and a budget of zero or less returns insertionPositionStart
     * unchanged.
     */
    private int findEndPosition(AminoAcidSymbolData symbol, int insertionPositionStart, InsertionPositionProvider poser, BackwardAminoAcidSymbolBox previous, int toBePlaced) {
        int stillToBePlaced = toBePlaced;
        int hasBeenPlaced = 0;
        // Continues a chain: positions the previous symbol still had to skip reduce this box's
        // budget, and its placed count offsets the insertion bookkeeping. Counts are read from
        // previous.getSymbol() but written to this symbol.
        if (previous != null) {
            stillToBePlaced -= previous.getSymbol().getInsertionPositionsStillToBeSkipped();
            hasBeenPlaced = previous.getSymbol().getInsertionPositionsHasBeenPlaced();
        }
        int insertionPositionEnd=insertionPositionStart;
        int insertionPositionsWritten = 0;
        int positionsSkippedForInsertion = 0;
        int stillToBeSkipped = 0;
        Set<InsertionInfo> used = new HashSet<>();

        outer:
        while (stillToBePlaced > 0) {
            int refPositionCurrent = poser.getReferencePosition(insertionPositionEnd);

            // If we are inside two gaps we need to break at the end of each - no inline
            for (InsertionInfo mappingInfo : symbol.getMappingInfo()) {
                // Positive for an insertion, where the variant is longer than the reference span,
                // and negative for a deletion; start 10, end 13 and variant length 5 give 5 - 3 =
                // 2.
                int mappingInsertionLength = mappingInfo.getVariantLength() - (mappingInfo.getEnd() - mappingInfo.getStart());
                if (refPositionCurrent-1 >= mappingInfo.getStart() && refPositionCurrent-1 <= mappingInfo.getEnd() && !used.contains(mappingInfo)) {
                    used.add(mappingInfo);
                    mappingInsertionLength -= hasBeenPlaced;
                    int remainingInsertionLength = mappingInsertionLength - hasBeenPlaced;
                    placement:
                    if (remainingInsertionLength > 0) {
                        int insertionLengthShown;
                        do {
                            if(insertionPositionsWritten >= remainingInsertionLength) break placement;

                            AminoAcidSequenceAlteration alt = symbol.getAminoAcidVariant().getSequenceAlteration();
                            int insertionPosition;
                            if (alt instanceof AminoAcidInsertion || alt instanceof AminoAcidDuplication ) {
                                insertionPosition = poser.getInsertionPosition(refPositionCurrent-2) + 1;  // the -2 means that the insertion happens _after_ the current position.
                            } else {
                                insertionPosition = poser.getInsertionPosition(refPositionCurrent-1) + 1;  // the -1 means that the insertion happens _before_ the current position.
                            }

                            insertionLengthShown = poser.getInsertionLength(insertionPosition);

                            if (insertionPositionsWritten <= insertionLengthShown) {
                                insertionPositionEnd--;
                            } else {
                                positionsSkippedForInsertion++;
                            }

                            insertionPositionsWritten++;

                        } while (--stillToBePlaced != 0);
                        // The part of the insertion that was neither shown nor skipped is carried
                        // to the next box through the symbol, together with the cumulative placed
                        // count.
                        stillToBeSkipped = mappingInsertionLength - positionsSkippedForInsertion - insertionLengthShown;
                        symbol.setInsertionPositionsStillToBeSkipped(stillToBeSkipped);
                        symbol.setInsertionPositionsHasBeenPlaced(insertionPositionsWritten + hasBeenPlaced);

                        return insertionPositionEnd;
                    }
                    // A deletion moves the end lower by the deleted length, so -3 moves it 3
                    // columns, and restarts the outer loop without spending budget; the used set
                    // stops the same entry from firing again.
                    if(mappingInsertionLength<0) {
                        insertionPositionEnd += mappingInsertionLength;
                        continue outer;
                    }
                }
            }

            // Plain step: move to the insertion position of the previous reference position, spend
            // one unit and reset the per-step insertion counters.
            insertionPositionEnd = poser.getInsertionPosition(refPositionCurrent - 1);
            stillToBePlaced--;
            insertionPositionsWritten = 0;
            positionsSkippedForInsertion = 0;
        }

        // Reached only after a plain step or with no budget at all, so the symbol receives zero
        // still to skip and its inherited placed count unchanged.
        symbol.setInsertionPositionsStillToBeSkipped(stillToBeSkipped);
        symbol.setInsertionPositionsHasBeenPlaced(insertionPositionsWritten + hasBeenPlaced);
        return insertionPositionEnd;
    }

    /**
     * Returns the provider's insertion position for the given reference position, which the
     * constructor passes as the box's end reference position; a null symbol returns that mapping
     * directly.
     */
    private int findStartPositionsOfFirst(AminoAcidSymbolData symbol, int refPositionStart, InsertionPositionProvider poser) {
        int startInsertionPosition = poser.getInsertionPosition(refPositionStart);
        if (symbol == null) {
            return startInsertionPosition;
        }
        for (InsertionInfo mappingInfo : symbol.getMappingInfo()) {
            int variantLengthChange = (mappingInfo.getEnd() - mappingInfo.getStart()) - mappingInfo.getVariantLength();
            if (mappingInfo.hasLengthChange()) {
                int lengthChange = 0;
                List<Pair<Integer, Integer>> insertions = poser.getInsertions(poser.getInsertionPosition(mappingInfo.getStart()), poser.getInsertionPosition(mappingInfo.getEnd()));
                for (Pair<Integer, Integer> pair : insertions) {
                    Integer right = pair.right();
                    if(startInsertionPosition + variantLengthChange > right) {
                        lengthChange += poser.getInsertionLength(right);
                    }
                }
                if(mappingInfo.getEnd() <= refPositionStart) {
                    if(lengthChange < 0) {
                    }
                }
            }
        }
        return startInsertionPosition;
    }

    /**
     * Returns the reference-minus-variant length of the first mapping entry ending after the given
     * position, or 0 if none does; a span of 4 with variant length 1 returns 3.
     */
    private int getFrameshiftLengthChange(AminoAcidSymbolData symbol, int refPositionStart, InsertionPositionProvider poser) {
        for (InsertionInfo mappingInfo : symbol.getMappingInfo()) {
            int variantLengthChange = (mappingInfo.getEnd() - mappingInfo.getStart()) - mappingInfo.getVariantLength();
            if (mappingInfo.getEnd() > refPositionStart) {
                return variantLengthChange;
            }
        }
        return 0;
    }

    /**
     * Column distance between the current end insertion position and the mapped reference
     * position, plus one; symbols that are not frameshifts get 0.
     */
    public int findFrameshiftSkew(AminoAcidSymbolData symbol, int refPositionStart, InsertionPositionProvider poser) {
        if (symbol!= null && symbol.isFrameshift()) {
            int posOfRef = poser.getInsertionPosition(refPositionStart);
            return endInsertionPosition - posOfRef + 1;
        }
        return 0;
    }

    @Override
    public Shape createAminoAcidBox() {
        // Both edges are offset by -2 from the translator's coordinates; an oversize box then
        // extends its start 2 units lower and its end 2 units higher.
        double startCanvasCoordinate = translator.pos2Canvas(getStartInsertionPosition(), RenderPosition.DIRECTION_BACKWARD) - 2;
        double endCanvasCoordinate = translator.pos2Canvas(getEndInsertionPosition(), RenderPosition.DIRECTION_BACKWARD) - 2;
        if(oversize) {
            startCanvasCoordinate -= 2;
            endCanvasCoordinate += 2;
        }
        // With a skew of -3, each edge's corners lie 3 units above its x value and its tip lies at
        // the x value itself, so the start and end edges are parallel chevrons.
        int arrowSkew = -3;
        Path2D.Double p = new Path2D.Double();

        // Insertion marker: a 6-unit-wide triangle whose base lies 5 units above yPosition -
        // height and whose apex is at yPosition - height + 0.5, since 3/2 is float division giving
        // -1.5 + 2.
        if (symbol != null && symbol.isInsertion()) {
            float arrowHalfWidth = 3;

            double cx = (startCanvasCoordinate + 1);
            double cy = yPosition - height;
            p.moveTo(cx, cy - arrowHalfWidth/2 + 2);
            p.lineTo(cx - arrowHalfWidth, cy - 5);
            p.lineTo(cx + arrowHalfWidth, cy - 5);
            p.closePath();

        }

        p.moveTo(startCanvasCoordinate - arrowSkew, yPosition + 2);

        // Only the last box gets a flat end edge; the others end in a chevron tip at
        // endCanvasCoordinate.
        if(!last) {
            p.lineTo(endCanvasCoordinate - arrowSkew, yPosition + 2);
            p.lineTo(endCanvasCoordinate, yPosition - height / 2);
            p.lineTo(endCanvasCoordinate - arrowSkew, yPosition - 2 - height);
        } else {
            p.lineTo(endCanvasCoordinate, yPosition + 2);
            p.lineTo(endCanvasCoordinate, yPosition - 2 - height);
        }
        p.lineTo(startCanvasCoordinate - arrowSkew, yPosition - 2 - height);
        p.lineTo(startCanvasCoordinate, yPosition - height / 2);
        p.lineTo(startCanvasCoordinate - arrowSkew, yPosition + 2);
        p.closePath();
        return p;
    }

    @Override
    public Shape getFrameshiftShape(double yPosition) {
        Path2D.Double p = new Path2D.Double();

        double startCanvasCoordinate = translator.pos2Canvas(getStartInsertionPosition(), RenderPosition.DIRECTION_BACKWARD) - 2;
        p.moveTo(startCanvasCoordinate+1, yPosition - height - 2);
        p.lineTo(startCanvasCoordinate-2, yPosition - height / 2);
        p.lineTo(startCanvasCoordinate+1, yPosition + 2);

        p.moveTo(startCanvasCoordinate-1, yPosition - height - 2);
        p.lineTo(startCanvasCoordinate-4, yPosition - height / 2);
        p.lineTo(startCanvasCoordinate-1, yPosition + 2);

        return p;
    }
}
