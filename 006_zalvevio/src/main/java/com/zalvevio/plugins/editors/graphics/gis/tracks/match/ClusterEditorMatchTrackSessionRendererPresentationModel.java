/*
 * Draws match-track reads against the columns of a global alignment taken from the session, so
 * read positions are global alignment columns and not raw reference positions.
 * createRenderingAnalysis turns one local alignment and its read sequence into a
 * MatchRenderingAnalysis of matches, mismatches, gaps and unaligned end symbols. It adds insertion
 * gaps wherever the global alignment puts extra columns before a main residue.
 * renderMatchRenderingAnalysis then draws that analysis either residue by residue or as line
 * segments. getStartPosition and getEndPosition map local alignment bounds into global columns,
 * and they set both the analysis start and the paired-read connector. Reference and insertion
 * positions are identical here, and the hover and alignment-pass hooks do nothing.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

public final class ClusterEditorMatchTrackSessionRendererPresentationModel extends AbstractMatchTrackSessionRendererPresentationModel {
    /**
     * Read from the session once, at construction; every column mapping in this class goes through
     * this alignment.
     */
    private final GlobalAlignment globalAlignment;

    public ClusterEditorMatchTrackSessionRendererPresentationModel(
            ActiveRenderingContext activeContext,
            BackgroundRenderingContext backgroundContext,
            MatchTrackSession session,
            TrackSessionViewModelProvider viewModelProvider
    ) {
        super(activeContext, backgroundContext, session, viewModelProvider);
        globalAlignment = session.getGlobalAlignment();
    }

    @Override
    protected void renderMatchRenderingAnalysis(
            MatchTrackSessionRenderer renderer,
            MatchRenderingAnalysis matchRenderingAnalysis,
            int renderRow,
            Color color,
            boolean includeUnalignedEnds,
            boolean renderSymbols
    ) {
        // The unaligned colour is derived from the read colour and is shared by both drawing modes
        // for the unaligned read ends.
        Color unalignedLineColor = getUnalignedLineColor(color);
        if (renderSymbols) {
            renderAsSymbols(renderer, matchRenderingAnalysis, renderRow, color, unalignedLineColor, includeUnalignedEnds);
        } else {
            renderAsLines(renderer, matchRenderingAnalysis, renderRow, color, unalignedLineColor, includeUnalignedEnds);
        }
    }

    /**
     * Walks the analysis index by index while stepping through the unaligned intervals in the same
     * pass. This needs the intervals in ascending order, because an interval is dropped once i
     * reaches its exclusive end n2 and is never looked at again.
     */
    private void renderAsSymbols(
            MatchTrackSessionRenderer renderer,
            MatchRenderingAnalysis matchRenderingAnalysis,
            int renderRow,
            Color alignedColor,
            Color unalignedColor,
            boolean includeUnaligned
    ) {
        Iterator<DoubleInt> unalignedIntervalsIterator = matchRenderingAnalysis.getUnalignedIntervals().iterator();
        // With no intervals this is null, so every symbol is treated as aligned.
        DoubleInt unalignedInterval = unalignedIntervalsIterator.hasNext() ? unalignedIntervalsIterator.next() : null;
        boolean showMismatches = matchStackModel.isShowMismatches();
        // Symbols at or beyond the session length end the loop.
        int cutoff = getSessionLength();

        for (int i = 0; i < matchRenderingAnalysis.getSize(); i++) {
            // For example, intervals [0,3) and [10,12) mark indices 0–2 and 10–11 as unaligned;
            // the switch to [10,12) happens at i = 3.
            if (unalignedInterval != null && i >= unalignedInterval.n2) {
                unalignedInterval = unalignedIntervalsIterator.hasNext() ? unalignedIntervalsIterator.next() : null;
            }
            // The start is taken with unaligned ends included, so index 0 is the column of the
            // first symbol in the analysis, aligned or not.
            int symbolPosition = matchRenderingAnalysis.getStartPosition(true) + i;
            // Columns grow with i, so no later symbol can fall before the cutoff again.
            if (symbolPosition >= cutoff) {
                break;
            }
            byte symbol = (Byte) matchRenderingAnalysis.getSymbols().get(i);
            boolean isUnaligned = unalignedInterval != null && i >= unalignedInterval.n1;
            if (isUnaligned) {
                // Unaligned symbols left of column 0 are skipped rather than ending the loop,
                // because later ones may still be on screen.
                if (includeUnaligned && symbolPosition >= 0) {
                    renderer.drawResidue(
                            symbolPosition,
                            symbol,
                            matchStackModel.isShowMatchingAsDot(),
                            AlphabetTools.getDnaAlphabet(),
                            fontModel.getFont(),
                            unalignedColor,
                            null,
                            renderRow);
                }
            } else {
                boolean isMismatch = matchRenderingAnalysis.getMismatchIndices().contains(i);
                // With mismatch display on, a mismatch is drawn in black over a semi-transparent
                // colour for its symbol; otherwise it looks like an aligned residue.
                Color fgColor = showMismatches && isMismatch ? Color.BLACK : alignedColor;
                Color bgColor = showMismatches && isMismatch ? matchColorModel.getSemiTransparentSymbolColor(symbol) : null;
                // Only non-mismatches may be shown as a dot, so a mismatch always shows its
                // letter.
                renderer.drawResidue(
                        symbolPosition,
                        symbol,
                        !isMismatch && matchStackModel.isShowMatchingAsDot(),
                        AlphabetTools.getDnaAlphabet(),
                        fontModel.getFont(),
                        fgColor,
                        bgColor,
                        renderRow);
            }
        }
    }

    /**
     * Draws wide segments: aligned stretches between unaligned intervals, the unaligned stretches
     * themselves, and a trailing aligned stretch. Mismatch and gap rectangles go on top. For
     * example, start 100 with one interval [5,8) gives aligned 100–105, then unaligned 105–108,
     * then aligned from 108 to the end position.
     */
    private void renderAsLines(
            MatchTrackSessionRenderer renderer,
            MatchRenderingAnalysis matchRenderingAnalysis,
            int renderRow,
            Color alignedColor,
            Color unalignedColor,
            boolean includeUnaligned
    ) {
        // This mode clips to the global alignment length, whereas symbol mode clips to the session
        // length.
        int cutoff = globalAlignment.getLength(false);

        int index = 0;
        int startPosition = matchRenderingAnalysis.getStartPosition(true);
        for (DoubleInt unalignedInterval : matchRenderingAnalysis.getUnalignedIntervals()) {
            // A zero-length aligned piece, where an interval starts right at index, is not drawn.
            if (index < unalignedInterval.n1) {
                renderer.drawLine(
                        alignedColor,
                        LineType.LINE.createStroke(LineWidth.WIDE),
                        startPosition + index,
                        startPosition + unalignedInterval.n1,
                        renderRow);
            }
            // Only unaligned segments are clamped to [0, cutoff]; aligned segments are drawn with
            // their unclamped columns.
            if (includeUnaligned) {
                renderer.drawLine(
                        unalignedColor,
                        LineType.LINE.createStroke(LineWidth.WIDE),
                        Math.max(0, startPosition + unalignedInterval.n1),
                        Math.min(cutoff, startPosition + unalignedInterval.n2),
                        renderRow);
            }
            // The next aligned stretch starts where this interval ends.
            index = unalignedInterval.n2;
        }

        // The tail runs to the analysis end position, which includes unaligned ends.
        if (index < matchRenderingAnalysis.getSize()) {
            renderer.drawLine(
                    alignedColor,
                    LineType.LINE.createStroke(LineWidth.WIDE),
                    startPosition + index,
                    matchRenderingAnalysis.getEndPosition(true),
                    renderRow);
        }

        // Each mismatch index gets a one-column rectangle coloured by the read symbol at that
        // index.
        if (matchStackModel.isShowMismatches()) {
            for (Integer mismatchPos : matchRenderingAnalysis.getMismatchIndices()) {
                renderer.drawRectangle(
                        matchColorModel.getSymbolColor((Byte) matchRenderingAnalysis.getSymbols().get(mismatchPos)),
                        startPosition + mismatchPos,
                        startPosition + mismatchPos + 1,
                        renderRow);
            }
            for (Integer gapPos : matchRenderingAnalysis.getGapIndices()) {
                // Gap indices already drawn as mismatches are skipped, so each such column gets
                // one rectangle.
                boolean isMismatch = matchRenderingAnalysis.getMismatchIndices().contains(gapPos);
                if (isMismatch) {
                    continue;
                }
                renderer.drawRectangle(
                        DELETED_SYMBOL_COLOR,
                        startPosition + gapPos,
                        startPosition + gapPos + 1,
                        renderRow);
            }
        }
    }

    /**
     * Returns null without an alignment or a sequence. Otherwise it loads the reference residues
     * over [mainStart, mainEnd) and the read residues over [matchStart, matchEnd). It then walks
     * matchLength alignment columns, whose two boolean masks say whether the reference (main) and
     * the read (match) have a residue there. mainIndex and matchIndex count the residues used so
     * far on each side.
     */
    @Override
    protected MatchRenderingAnalysis createRenderingAnalysis(BasicLocalAlignment alignment, BasicSequence sequence, int sequenceStart, int sequenceEnd, BulkByteIterator mainResidueIterator, int posDelta) {
        if (alignment == null || sequence == null) {
            return null;
        }

        Alphabet alphabet = sequence.getAlphabet();

        int mainStart = alignment.getMainStartPosition();
        int mainEnd = alignment.getMainEndPosition();

        byte[] mainResidues = new byte[mainEnd - mainStart];
        // The iterator has to be positioned before fill, which copies mainEnd - mainStart residues
        // from that point.
        mainResidueIterator.moveTo(mainStart);
        mainResidueIterator.fill(mainResidues);

        // Reference synonyms are resolved here and read residues are mapped with getSynonym below,
        // so equivalent symbols can count as matches.
        alphabet.resolveSynonyms(mainResidues);

        int matchStart = alignment.getMatchStartPosition();
        int matchEnd = alignment.getMatchEndPosition();

        byte[] matchResidues = sequence.getSymbols(matchStart, matchEnd);

        int matchLength = alignment.getMatchLength();
        boolean[] mainRes = alignment.getMainResidues(0, matchLength);
        boolean[] matchRes = alignment.getMatchResidues(0, matchLength);

        int mainIndex = 0;
        int matchIndex = 0;

        // currentGlobalAlignmentPos tracks the global column of the next entry, starting at the
        // unaligned-inclusive start; the analysis itself is placed at that column plus posDelta.
        int currentGlobalAlignmentPos = getStartPosition(alignment, sequenceStart, true);
        int position = currentGlobalAlignmentPos + posDelta;
        MatchRenderingAnalysis renderingAnalysis = new MatchRenderingAnalysis(position, sequence.getAlphabet());
        // Each leading read symbol before the aligned part takes one column.
        for (byte symbol : sequence.getSymbols(sequenceStart, matchStart)) {
            renderingAnalysis.addUnalignedSymbol(symbol);
            currentGlobalAlignmentPos++;
        }
        for (int i = 0; i < matchLength; i++) {
            // A null value means that side has no residue in this column.
            final Byte mainResidue = mainRes[i] ? mainResidues[mainIndex] : null;
            final Byte matchResidue = matchRes[i] ? matchResidues[matchIndex] : null;

            // Columns empty on both sides before any residue is used are skipped, and they do not
            // advance the global column.
            if (matchIndex != 0 || mainIndex != 0 || mainRes[i] || matchRes[i]) {
                if (mainRes[i]) {
                    // Inserts gap entries until the global column of this reference residue is
                    // reached. For example, current column 10 with the residue mapped to 12 adds
                    // two insertion gaps and leaves the counter at 12.
                    for (;currentGlobalAlignmentPos < globalAlignment.getAlignmentPositionMain(false, mainStart + mainIndex, true); currentGlobalAlignmentPos++) {
                        renderingAnalysis.addGapInInsertion();
                    }
                    if (matchRes[i]) {
                        if (mainResidue == alphabet.getSynonym(matchResidue)) {
                            renderingAnalysis.addAlignedMatch(matchResidue);
                        } else {
                            renderingAnalysis.addAlignedMismatch(matchResidue);
                        }
                    } else {
                        // The read has nothing opposite this reference residue, so a gap is
                        // recorded.
                        renderingAnalysis.addGap();
                    }
                } else {
                    // A read residue with no reference residue is recorded as a mismatch; a column
                    // empty on both sides after the first residue is recorded as a gap.
                    if (!mainRes[i] && matchRes[i]) {
                        renderingAnalysis.addAlignedMismatch(matchResidue);
                    } else if (!mainRes[i] && !matchRes[i]) {
                        renderingAnalysis.addGap();
                    }
                }

                if (mainRes[i]) {
                    mainIndex++;
                }
                if (matchRes[i]) {
                    matchIndex++;
                }
                // Every processed column advances the global column by one, after any insertion
                // padding.
                currentGlobalAlignmentPos++;
            }
        }
        // The trailing read symbols after the aligned part are added as unaligned.
        for (byte symbol : sequence.getSymbols(matchEnd, sequenceEnd)) {
            renderingAnalysis.addUnalignedSymbol(symbol);
        }

        return renderingAnalysis;
    }

    @Override
    public int getStartPosition(BasicLocalAlignment basicLocalAlignment, int matchSequenceStart, boolean includeUnaligned) {
        if (includeUnaligned) {
            return getStartPositionUnaligned(basicLocalAlignment, matchSequenceStart);
        }
        return getStartPositionAligned(basicLocalAlignment, matchSequenceStart);
    }

    private int getStartPositionUnaligned(BasicLocalAlignment basicLocalAlignment, int matchSequenceStart) {
        // Moves the start left by the number of leading unaligned read symbols. For example,
        // aligned start 50, match start 7 and sequence start 3 give 46.
        return getStartPositionAligned(basicLocalAlignment, matchSequenceStart) - (basicLocalAlignment.getMatchStartPosition() - matchSequenceStart);
    }

    private int getStartPositionAligned(BasicLocalAlignment basicLocalAlignment, int matchSequenceStart) {
        // With a positive match start offset, the start is the reference start column from the
        // lookup with its last flag false, minus one, plus the offset. For example, column 20 with
        // offset 2 gives 21.
        if (basicLocalAlignment.getMatchStartOffset() > 0) {
            return globalAlignment.getAlignmentPositionMain(false, basicLocalAlignment.getMainStartPosition(), false) - 1 + basicLocalAlignment.getMatchStartOffset();
        }
        return globalAlignment.getAlignmentPositionMain(false, basicLocalAlignment.getMainStartPosition(), true);
    }

    @Override
    public int getEndPosition(BasicLocalAlignment basicLocalAlignment, int matchSequenceEnd, boolean includeUnaligned) {
        if (includeUnaligned) {
            return getEndPositionUnaligned(basicLocalAlignment, matchSequenceEnd);
        }
        return getEndPositionAligned(basicLocalAlignment, matchSequenceEnd);
    }

    private int getEndPositionUnaligned(BasicLocalAlignment basicLocalAlignment, int matchSequenceEnd) {
        // Moves the end right by the trailing unaligned read symbols. For example, aligned end 80,
        // sequence end 30 and match end 27 give 83.
        return getEndPositionAligned(basicLocalAlignment, matchSequenceEnd) + (matchSequenceEnd - basicLocalAlignment.getMatchEndPosition());
    }

    private int getEndPositionAligned(BasicLocalAlignment basicLocalAlignment, int matchSequenceEnd) {
        // The reference end column from the lookup with its last flag false, plus the local
        // alignment's match end offset.
        return globalAlignment.getAlignmentPositionMain(false, basicLocalAlignment.getMainEndPosition(), false) + basicLocalAlignment.getMatchEndOffset();
    }

    @Override
    protected void drawLineConnectingPairedReads(MatchTrackSessionRenderer renderer, CompoundLocalAlignment leftCompoundLocalAlignment, CompoundLocalAlignment rightCompoundLocalAlignment, Color readTypeColor, int renderRow, boolean includeUnaligned, int posDelta) {
        // The connector runs from the end of the left read to the start of the right one, both
        // moved by posDelta.
        int leftCompoundLocalAlignmentEnd = posDelta + getEndPosition(leftCompoundLocalAlignment, includeUnaligned);
        int rightCompoundLocalAlignmentStart = posDelta + getStartPosition(rightCompoundLocalAlignment, includeUnaligned);
        drawLineConnectingPairedReads(renderer, leftCompoundLocalAlignmentEnd, rightCompoundLocalAlignmentStart, renderRow, readTypeColor);
    }

    @Override
    protected int getReferencePosition(int insPos) {
        return insPos;
    }

    @Override
    protected int getInsertionPosition(int refPos) {
        return refPos;
    }

    /**
     * Hover position is not tracked here.
     */
    @Override
    protected void setMouseHoverPosition(MouseEvent e, Integer insPos) {
    }

    /**
     * These alignment iteration hooks are empty, so no state is kept across the two passes.
     */
    @Override
    protected void startingIteratingAlignments(int refStart, int refEnd) {
    }

    @Override
    protected void firstPassAlignment(LocalAlignmentWrapper alignment, AlignmentOption option) {
    }

    @Override
    protected void secondPassAlignment(LocalAlignmentWrapper alignment, AlignmentOption option) {
    }

    @Override
    protected void endingIteratingAlignments(int refStart, int refEnd) {
    }

    @Override
    protected boolean showCoverageTitle() {
        return true;
    }

    @Override
    protected void drawMismatchInExcessReads(MatchTrackSessionRenderer renderer, Color color, int insPos, int rowFrom, int numberOfMismatches, int maxExcessReads) {
        // One bar at insPos, spanning rowFrom to rowFrom + numberOfMismatches.
        renderer.drawRectangleInCoverageGraph(color, insPos, rowFrom, rowFrom + numberOfMismatches, maxExcessReads);
    }

    @Override
    protected void drawInsertionInCoverageGraph(MatchTrackSessionRenderer renderer, int insPos, List<Byte> insertionSymbols, int row, int amount, int maxExcessReads) {
        // Draws one bar per inserted symbol at consecutive columns from insPos, each coloured by
        // that symbol. For example, insPos 40 with two symbols draws at 40 and 41, spanning row to
        // row + amount.
        int insertionLength = insertionSymbols.size();
        int insEnd = insPos + insertionLength;
        for (int pos = insPos; pos < insEnd; pos++) {
            int index = pos - insPos;
            if (index < insertionSymbols.size()) {
                renderer.drawRectangleInCoverageGraph(getMismatchColor(insertionSymbols.get(pos - insPos)), pos, row, row + amount, maxExcessReads);
            }
        }
    }

    @Override
    protected void drawRectangle(MatchTrackSessionRenderer renderer, Color color, int refStart, int refEnd, double renderRow) {
        renderer.drawRectangle(color, refStart, refEnd, renderRow);
    }

    @Override
    protected void graphDrawTo(MatchTrackSessionRenderer renderer, int refStart, int refEnd, int[] counts) {
        // counts is indexed relative to refStart, so it must hold at least refEnd - refStart
        // values.
        for (int i = refStart; i < refEnd; i++) {
            renderer.graphDrawTo(i, counts[i - refStart]);
        }
    }

    @Override
    protected String getTooMuchDataMessage() {
        return "Too much data for rendering. Zoom in to view data.";
    }

    @Override
    protected MatchLayouter.ReadPositionToReferencePositionTranslator getReadPositionToReferencePositionTranslator() {
        // Shifts the read position down by one for the global alignment lookup and adds one to the
        // result. For example, read position 1 looks up index 0.
        return new MatchLayouter.ReadPositionToReferencePositionTranslator() {
            @Override
            public int getReferencePosition(int readPosition) {
                return globalAlignment.getAlignmentPositionMain(true, (readPosition - 1), true) + 1;
            }
        };
    }

}
