/*
 * Builds the drawable outline for one amino acid symbol on a forward-strand track, working from
 * the symbol's start toward its end. The constructor sets the start first, taking it from the
 * previous box's end in a chain or mapping it from refPositionStart and correcting for insertions
 * before it. It then applies a frameshift offset, walks forward through the insertion position
 * provider to find the end, and caps the end at the symbol's bound. Placement counts written back
 * into the symbol let the next chained box continue the walk, and the shape methods convert the
 * positions to canvas paths.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ForwardAminoAcidSymbolBox extends AminoAcidSymbolBox {
    PositionToCanvasTranslator translator;

    public ForwardAminoAcidSymbolBox(double yPosition, boolean first, boolean last, boolean oversize, PositionToCanvasTranslator translator, int refPositionStart, int refPositionEnd, double height, AminoAcidSymbolData symbol) {
        this(yPosition, first, last, oversize,  symbol, translator, refPositionStart, refPositionEnd, height, null);
    }

    public ForwardAminoAcidSymbolBox(double yPosition, boolean first, boolean last, boolean oversize,  AminoAcidSymbolData symbol, PositionToCanvasTranslator translator, int refPositionStart, int refPositionEnd, double height, ForwardAminoAcidSymbolBox previous) {
        super(yPosition, first, last, oversize, symbol);
        InsertionPositionProvider insPoser = translator.getInsertionPositionProvider();
        this.height = height;
        this.translator = translator;
        // Unsplit chained symbols start where the previous box ended. When previous is given,
        // symbol must not be null, because isSplit is called on it.
        if(previous != null && !symbol.isSplit()) {
            this.startInsertionPosition = previous.getEndInsertionPosition();
        } else {
            this.startInsertionPosition = findStartPositionsOfFirst(symbol, refPositionStart, refPositionEnd, insPoser);
        }
        // Reads startInsertionPosition, so it must run after the start is set and before the
        // frameshift shift; a start equal to the mapped refPositionStart gives a skew of 1.
        this.frameshiftSkew = findFrameshiftSkew(symbol, refPositionStart, insPoser);
        if (symbol != null && symbol.isFrameshift()) {
            // Moves the start higher by the reference-minus-variant length of the first mapping
            // entry ending at or before refPositionStart; a span of 3 with variant length 1 adds
            // 2.
            int variantLengthChange = getFrameshiftLengthChange(symbol, refPositionStart, insPoser);
            startInsertionPosition += variantLengthChange;
        }
        if (symbol != null && symbol.getAminoAcidVariant() != null) {
            this.endInsertionPosition = findEndPosition(symbol, startInsertionPosition, insPoser, previous, refPositionEnd-refPositionStart);
            // Caps the end at the bound's insertion position plus the insertion length shown at
            // the end plus the frameshift skew. If the bound maps to 40, the length is 2 and the
            // skew is 0, the cap is 42, so an end of 45 becomes 42.
            int insBound = insPoser.getInsertionPosition(symbol.getBound());
            int insertionLength = insPoser.getInsertionLength(endInsertionPosition);
            endInsertionPosition = Math.min(endInsertionPosition, insBound + insertionLength + frameshiftSkew);
        } else {
            this.endInsertionPosition = insPoser.getInsertionPosition(refPositionEnd);
        }
    }

    /**
     * Advances from insertionPositionStart toward higher insertion positions until toBePlaced
     * reference positions are consumed. Each step checks the mapping entries covering the
     * reference position after the current one, less the columns written so far. Insertion entries
     * spend budget inside the shown insertion columns and can return early, and deletion entries
     * jump over the deleted length for free. Otherwise the walk moves to the next reference
     * position's insertion position. Each entry applies at most once, and a budget of zero or less
     * returns the start unchanged.
     */
    private int findEndPosition(AminoAcidSymbolData symbol, int insertionPositionStart, InsertionPositionProvider poser, ForwardAminoAcidSymbolBox previous, int toBePlaced) {
        int stillToBePlaced = toBePlaced;
        int hasBeenPlaced = 0;
        // Carries a chain forward: the previous symbol's outstanding skip shrinks the budget and
        // its placed count offsets this box's share of the insertion.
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
                // Positive for an insertion and negative for a deletion; start 10, end 13 and
                // variant length 5 give 2.
                int mappingInsertionLength = mappingInfo.getVariantLength() - (mappingInfo.getEnd() - mappingInfo.getStart());
                if (refPositionCurrent+1-insertionPositionsWritten >= mappingInfo.getStart() && refPositionCurrent+1-insertionPositionsWritten <= mappingInfo.getEnd()) {
                    if(!used.contains(mappingInfo)) {
                        used.add(mappingInfo);
                        int remainingInsertionLength = mappingInsertionLength - hasBeenPlaced;
                        placement:
                        if(remainingInsertionLength>0) {
                            int insertionLengthShown;
                            do {
                                if(insertionPositionsWritten>=remainingInsertionLength) break placement;
                                insertionLengthShown = poser.getInsertionLength(insertionPositionEnd);
                                if (insertionPositionsWritten <= insertionLengthShown) {
                                    insertionPositionEnd++;
                                } else {
                                    positionsSkippedForInsertion++;
                                }

                                insertionPositionsWritten++;

                            } while (--stillToBePlaced != 0);
                            // The unplaced remainder of the insertion is handed to the next box
                            // through the symbol, along with the cumulative placed count.
                            stillToBeSkipped = mappingInsertionLength - positionsSkippedForInsertion - insertionLengthShown;
                            symbol.setInsertionPositionsStillToBeSkipped(stillToBeSkipped);
                            symbol.setInsertionPositionsHasBeenPlaced(insertionPositionsWritten + hasBeenPlaced);
                            return insertionPositionEnd;
                        }
                        // A deletion with length change -3 moves the end 3 columns higher and
                        // repeats the outer loop without spending budget.
                        if(mappingInsertionLength<0) {
                            insertionPositionEnd -= mappingInsertionLength;
                            continue outer;
                        }
                    }
                }
            }

            // Plain step to the insertion position of the next reference position, spending one
            // unit and clearing the per-step counters.
            insertionPositionEnd = poser.getInsertionPosition(refPositionCurrent + 1);
            stillToBePlaced--;
            insertionPositionsWritten = 0;
            positionsSkippedForInsertion = 0;
        }

        // Only reached after a plain step or with no budget, so zero is stored as still to skip
        // and the inherited placed count stays unchanged.
        symbol.setInsertionPositionsStillToBeSkipped(stillToBeSkipped);
        symbol.setInsertionPositionsHasBeenPlaced(insertionPositionsWritten + hasBeenPlaced);
        return insertionPositionEnd;
    }

    /**
     * Maps refPositionStart, then, for each entry with a length change, subtracts the insertion
     * length at the left value of every provider insertion pair between the entry's mapped start
     * and end that lies before the current start. If the entry ends at or before refPositionStart
     * and that correction was negative, the start also drops by the entry's
     * reference-minus-variant length. For example, start 50 with one pair at left 45 of length 2
     * gives 48, and an earlier entry with span 3 and variant length 1 then gives 46.
     */
    private int findStartPositionsOfFirst(AminoAcidSymbolData symbol, int refPositionStart, int refPositionEnd, InsertionPositionProvider poser) {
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
                    Integer left = pair.left();
                    if(startInsertionPosition > left) {
                        lengthChange -= poser.getInsertionLength(left);
                    }
                }
                startInsertionPosition += lengthChange;

                if(mappingInfo.getEnd() <= refPositionStart) {
                    if(lengthChange < 0) {
                        startInsertionPosition -= variantLengthChange;
                    }
                }
            }
        }
        return startInsertionPosition;
    }

    /**
     * Returns the reference-minus-variant length of the first mapping entry ending at or before
     * the given position, or 0 if none does.
     */
    private int getFrameshiftLengthChange(AminoAcidSymbolData symbol, int refPositionStart, InsertionPositionProvider poser) {
        for (InsertionInfo mappingInfo : symbol.getMappingInfo()) {
            int variantLengthChange = (mappingInfo.getEnd() - mappingInfo.getStart()) - mappingInfo.getVariantLength();
            if (mappingInfo.getEnd() <= refPositionStart) {
                return variantLengthChange;
            }
        }
        return 0;
    }

    /**
     * Column distance from the mapped reference position to the current start, plus one; 0 unless
     * the symbol is a frameshift.
     */
    public int findFrameshiftSkew(AminoAcidSymbolData symbol, int refPositionStart, InsertionPositionProvider poser) {
        if (symbol!= null && symbol.isFrameshift()) {
            int posOfRef = poser.getInsertionPosition(refPositionStart);
            return startInsertionPosition - posOfRef + 1;
        }
        return 0;
    }

    @Override
    public Shape createAminoAcidBox() {
        // Edges are offset by +2 from the translator's coordinates; an oversize box extends its
        // start 2 units lower and its end 2 units higher.
        double startCanvasCoordinate = translator.pos2Canvas(getStartInsertionPosition(), RenderPosition.DIRECTION_FORWARD) + 2;
        double endCanvasCoordinate = translator.pos2Canvas(getEndInsertionPosition(), RenderPosition.DIRECTION_FORWARD) + 2;
        if(oversize) {
            startCanvasCoordinate -= 2;
            endCanvasCoordinate += 2;
        }
        int arrowSkew = 3;
        Path2D.Double p = new Path2D.Double();
        boolean hasArrow = false;

        // Insertion marker triangle centred 2 units before the start x value; hasArrow tells the
        // start edge to route around it.
        if (symbol != null && symbol.isInsertion()) {
            float arrowHalfWidth = 3;

            double cx = (startCanvasCoordinate- 2);
            double cy = yPosition - height;
            p.moveTo(cx, cy - arrowHalfWidth/2 + 2);
            p.lineTo(cx - arrowHalfWidth, cy - 5);
            p.lineTo(cx + arrowHalfWidth, cy - 5);
            p.closePath();

            hasArrow = true;
        }

        // The first box has a flat start edge; later boxes get a chevron at the start, with
        // corners 3 units below the start x value and the tip at the x value itself.
        if(!first) {
            p.moveTo(startCanvasCoordinate - arrowSkew, yPosition + 2);
        } else {
            p.moveTo(startCanvasCoordinate, yPosition + 2);
        }
        // The end edge always has its tip at endCanvasCoordinate and its corners 3 units before
        // it.
        p.lineTo(endCanvasCoordinate - arrowSkew, yPosition + 2);
        p.lineTo(endCanvasCoordinate, yPosition - height / 2);
        p.lineTo(endCanvasCoordinate - arrowSkew, yPosition - 2 - height);
        if(!first) {
            // With a marker, the top corner moves to the start x value itself (start - 3 + 3), and
            // an extra vertex at start - 2, yPosition + 1 - height bends the outline around the
            // triangle.
            p.lineTo(startCanvasCoordinate - arrowSkew + (hasArrow ? 3 : 0), yPosition - 2 - height);
            if (hasArrow) {
                p.lineTo(startCanvasCoordinate - 2, yPosition + 1 - height);
            }
            p.lineTo(startCanvasCoordinate, yPosition - height / 2);
            p.lineTo(startCanvasCoordinate - arrowSkew, yPosition + 2);
        } else {
            p.lineTo(startCanvasCoordinate, yPosition - 2 - height);
        }
        p.closePath();
        return p;
    }

    @Override
    public Shape getFrameshiftShape(double yPosition) {
        Path2D.Double p = new Path2D.Double();

        double endCanvasCoordinate = translator.pos2Canvas(getEndInsertionPosition(), RenderPosition.DIRECTION_FORWARD) + 2;
        p.moveTo(endCanvasCoordinate - 1, yPosition - height - 2);
        p.lineTo(endCanvasCoordinate + 2, yPosition - height / 2);
        p.lineTo(endCanvasCoordinate - 1, yPosition + 2);

        p.moveTo(endCanvasCoordinate + 1, yPosition - height - 2);
        p.lineTo(endCanvasCoordinate + 4, yPosition - height / 2);
        p.lineTo(endCanvasCoordinate + 1, yPosition + 2);

        return p;
    }
}
