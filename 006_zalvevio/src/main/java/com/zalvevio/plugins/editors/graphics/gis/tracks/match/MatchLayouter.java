/*
 * Packs read alignments into display rows greedily and, while doing so, builds per-position
 * coverage for each read type and counts of mismatches and insertions for an overflow graph.
 * layoutMatch places the part of a wrapper that starts before the origin and counts its coverage
 * there. layoutWrappedMatch does the same for the part that runs past globalLength on a circular
 * reference. Both share rowFillMarkers, the end of the last match in each row, so a row is reused
 * once its last match ends matchSeparation before the new start. getMaxCoverage(int, int) returns
 * 0 until finishedAddingRows is called, and the first getMismatches or getInsertions call freezes
 * that handler so later variants throw.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.primitive.ints.IntegerListWithMinimum;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel.ReadTypeEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.eclipse.collections.api.block.function.Function;
import org.eclipse.collections.api.block.function.Function0;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableObjectIntMap;
import org.eclipse.collections.api.map.sorted.MutableSortedMap;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.eclipse.collections.api.tuple.primitive.ObjectIntPair;
import org.eclipse.collections.impl.factory.primitive.IntObjectMaps;
import org.eclipse.collections.impl.factory.primitive.ObjectIntMaps;

/**
 * Layouter used in a mapping track to layout matches into tracks
 */
public class MatchLayouter {

    /**
     * End position of the last match placed in each row; index i is row i, and a row is reusable
     * only when its marker lies at least matchSeparation before a new start.
     */
    private final IntegerListWithMinimum rowFillMarkers;
    /**
     * Non-wrapped alignments per row; always the same length as rowFillMarkers because every row
     * creation adds to both.
     */
    private final List<List<CompoundLocalAlignment>> rowAlignments;
    /**
     * Wrapped parts per row, padded with empty lists only up to the highest row used, so it can be
     * shorter than rowAlignments.
     */
    private final List<List<CompoundLocalAlignment>> wrappedAlignments;
    private final CoveragesHandler coveragesHandler;
    private final VariantHandler mismatchesHandler;
    private final VariantHandler insertionsHandler;
    private final int matchSeparation;
    /** Maximum number of rows the layouter creates. */
    private final int maxHeight;

    private final int globalLength;
    /**
     * Reference length for circular references, or null for linear ones; passed as-is to the
     * alteration iterator in addVariants.
     */
    private final Integer circularChromosomeLength;
    private final AlignmentPositionProvider positionProvider;
    /**
     * Reference residues handed to each sub-wrapper's alteration iterator so that alterations can
     * be found against the reference.
     */
    private final BulkByteIterator mainResidueIterator;
    private final boolean calculateVariantsForCoverageGraph;
    /**
     * Largest row index returned by layoutMatch; this can equal maxHeight when a match was dropped
     * because all rows were taken.
     */
    private int maxRow = 0;
    /**
     * Set by finishedAddingRows; until then getMaxCoverage(int, int) returns 0.
     */
    private boolean finishedAddingRows = false;
    private final int viewStart;
    private final int viewEnd;
    /**
     * Maps alteration start positions to reference positions before the modulo globalLength in
     * addVariants.
     */
    private final ReadPositionToReferencePositionTranslator readPos2RefPoser;
    
    /** @param viewStart must be smaller than the smallest position used in any of the coverage-methods
     * @param viewEnd must be larger than the largest position used in any of the coverage-methods
     */
    MatchLayouter(int viewStart, int viewEnd, int matchSeparation, int maxHeight, int globalLength, boolean circularChromosome,
            AlignmentPositionProvider positionProvider, BulkByteIterator mainResidueIterator, boolean calculateVariantsForCoverageGraph, ReadPositionToReferencePositionTranslator readPos2RefPoser) {
        this.viewStart = viewStart;
        this.viewEnd = viewEnd;
        this.matchSeparation = matchSeparation;
        this.rowFillMarkers = new IntegerListWithMinimum();
        this.rowAlignments = new ArrayList<List<CompoundLocalAlignment>>();
        this.wrappedAlignments = new ArrayList<List<CompoundLocalAlignment>>();
        this.maxHeight = maxHeight;
        this.globalLength = globalLength;
        // The boxed length doubles as the circular flag: null means linear.
        this.circularChromosomeLength = circularChromosome ? Integer.valueOf(globalLength) : null;
        this.positionProvider = positionProvider;
        this.mainResidueIterator = mainResidueIterator;
        this.calculateVariantsForCoverageGraph = calculateVariantsForCoverageGraph;
        this.readPos2RefPoser = readPos2RefPoser;
        mismatchesHandler = new VariantHandler();
        insertionsHandler = new VariantHandler();
        // The coverage arrays span exactly [viewStart, viewEnd), which is why positions used later
        // must lie inside that range.
        coveragesHandler = new CoveragesHandler(viewStart, viewEnd);
    }
    
    /**
     * Shifts start into [0, globalLength), moving end by the same amount, then shifts both again
     * so that end falls into the same range. Example with globalLength 100, start 95 and end 110:
     * the first offset is 0, the second is 10 - 110 = -100, giving (-5, 10), so the part past the
     * origin becomes negative. With end 98 the second offset is 0 and the result is (95, 98). An
     * end of exactly 100 gives (-5, 0). The first step assumes start is at least -globalLength.
     */
    private static DoubleInt getWrappedPart(LocalAlignmentWrapper wrapper, int globalLength) {
        int start = wrapper.getStartPosition();
        int end = wrapper.getEndPosition();
        final int indexOffset = ((start + globalLength) % globalLength) - start;
        start += indexOffset;
        end += indexOffset;
        final int wrappedOffset = ((end + globalLength) % globalLength) - end;
        final int wrappedStart = start + wrappedOffset;
        final int wrappedEnd = end + wrappedOffset;
        return DoubleInt.with(wrappedStart, wrappedEnd);
    }
    
    /**
     * Translator that returns positions unchanged, for when read positions already are reference
     * positions.
     */
    public static final ReadPositionToReferencePositionTranslator READ_POSITON_TO_REFERENEC_POSITON_IDENTITY = new ReadPositionToReferencePositionTranslator() {
        
        @Override
        public int getReferencePosition(int position) {
            return position;
        }
    };
    
    /**
     * @return true if and only if this wrapper has some parts that are wrapped around the origin.
     */
    public static boolean hasWrappedPart(LocalAlignmentWrapper wrapper, int globalLength) {
        // A wrap needs a negative start and a positive end: (-5, 10) qualifies, while (-5, 0) ends
        // exactly at the origin and does not.
        final DoubleInt wrappedPart = getWrappedPart(wrapper, globalLength);
        return wrappedPart.n1 < 0 && wrappedPart.n2 > 0;
    }

    /**
     * Layout the wrapped part of this wrapper (at left +globalLength coordinates). Return the used row.
     * 
     * @return The row used, or -1 if no row used
     */
    int layoutWrappedMatch(LocalAlignmentWrapper wrapper) {
        // Adds coverage only for child intervals that reach past globalLength, folded back to the
        // origin. Example with globalLength 100: interval (95, 110) gives coverage over 0..10, and
        // (105, 120) gives 5..20. Intervals ending below 100 are skipped here because layoutMatch
        // covers them.
        for (LocalAlignmentWrapper subWrapper : wrapper.getSubWrappers()) {
            for (DoubleInt childInterval : getDistinctChildIntervals(subWrapper)) {
                int childStart = childInterval.n1;
                int childEnd = childInterval.n2;
                // A child that starts before the origin is clipped to start at 0.
                childStart = childStart >= globalLength ? childStart % globalLength : 0;
                if (childEnd < globalLength) {
                    continue;
                }
                childEnd %= globalLength;
                addCoverage(subWrapper.getAlignment(), childStart, childEnd);
            }
        }
        // Paired wrappers place each side separately and report no row, even when rows were used.
        if (wrapper.needsTwoRows()) {
            layoutWrappedMatchDo(wrapper.getWrapperLeft());
            layoutWrappedMatchDo(wrapper.getWrapperRight());
            return -1;
        } else {
            return layoutWrappedMatchDo(wrapper);
        }
    }

    private int layoutWrappedMatchDo(LocalAlignmentWrapper wrapper) {
        final DoubleInt wrappedPart = getWrappedPart(wrapper, globalLength);
        // Wrappers that do not cross the origin place nothing here.
        if (wrappedPart.n1 < 0 && wrappedPart.n2 > 0) {
            final int wrappedStart = wrappedPart.n1;
            final int wrappedEnd = wrappedPart.n2;
            final CompoundLocalAlignment cla = wrapper.getAlignment();
            // wrappedStart is negative, so with the bound wrappedStart - matchSeparation only a
            // row whose marker is below zero as well can be reused.
            int row = rowFillMarkers.indexOfFirstLessThanOrEqualTo(0, rowFillMarkers.size(), wrappedStart - matchSeparation);
            if (row != -1) { // there is a row
                rowFillMarkers.set(row, wrappedEnd);
                // Pads wrappedAlignments with empty lists so that index row exists before adding.
                while (row >= wrappedAlignments.size()) {
                    wrappedAlignments.add(new ArrayList<CompoundLocalAlignment>(1));
                }
                wrappedAlignments.get(row).add(cla);
            } else {
                // New row at the end of all rows; when maxHeight is reached the match is dropped,
                // but this would-be index is still returned.
                row = rowFillMarkers.size();
                if (row < maxHeight) {
                    rowFillMarkers.add(wrappedEnd);
                    rowAlignments.add(new ArrayList<CompoundLocalAlignment>());
                    // Pads the lists only up to row, so the new list added below lands exactly at
                    // index row.
                    assert (row >= wrappedAlignments.size());
                    while (row > wrappedAlignments.size()) {
                        wrappedAlignments.add(new ArrayList<CompoundLocalAlignment>(0));
                    }
                    final ArrayList<CompoundLocalAlignment> newRow = new ArrayList<CompoundLocalAlignment>();
                    newRow.add(cla);
                    wrappedAlignments.add(newRow);
                }
            }
            return row;

        } else {
            return -1;
        }
    }

    /**
     * Layout the non-wrapped part of this wrapper. Return the used row.
     * 
     * @return The row used, or -1 if no row used
     */
    int layoutMatch(LocalAlignmentWrapper wrapper, boolean circularChromosome) {
        final int start;
        final int end;
        {
            int mStart = wrapper.getStartPosition();
            int mEnd = wrapper.getEndPosition();
            // On circular references the start is moved into [0, globalLength), keeping the
            // length, so the row search uses origin-relative positions.
            if (circularChromosome) {
                final int offset = ((mStart + globalLength) % globalLength) - mStart;
                mStart += offset;
                mEnd += offset;
            }
            start = mStart;
            end = mEnd;
        }

        int row = rowFillMarkers.indexOfFirstLessThanOrEqualTo(0, rowFillMarkers.size(), start - matchSeparation);
        final boolean needsTwoRows = wrapper.needsTwoRows();
        // Paired wrappers need two adjacent free rows, so the search moves forward until the next
        // free row after row is row + 1. Example with free rows 0, 2 and 3: first row 0 and row2
        // 2, which are not adjacent, then row 2 and row2 3, which are. If no pair exists, row ends
        // as -1.
        if (needsTwoRows && (row != -1)) {
            int row2 = rowFillMarkers.indexOfFirstLessThanOrEqualTo(row + 1, rowFillMarkers.size(), start - matchSeparation);
            while ((row != -1) && ((row + 1) != row2)) {
                row = rowFillMarkers.indexOfFirstLessThanOrEqualTo(row + 1, rowFillMarkers.size(), start - matchSeparation);
                row2 = rowFillMarkers.indexOfFirstLessThanOrEqualTo(row + 1, rowFillMarkers.size(), start
                        - matchSeparation);
            }
        }

        // Both markers become end, so neither row is offered again until a later start has cleared
        // end plus matchSeparation.
        if (row != -1) {
            // a row was found
            if (needsTwoRows) {
                rowFillMarkers.set(row, end);
                rowAlignments.get(row).add(wrapper.getAlignmentLeft());
                rowFillMarkers.set(row + 1, end);
                rowAlignments.get(row + 1).add(wrapper.getAlignmentRight());
            } else {
                rowFillMarkers.set(row, end);
                rowAlignments.get(row).add(wrapper.getAlignment());
            }
        } else if (needsTwoRows) {
            row = rowFillMarkers.size();
            if (row < maxHeight) {
                rowFillMarkers.add(end);
                final ArrayList<CompoundLocalAlignment> newRow = new ArrayList<CompoundLocalAlignment>();
                rowAlignments.add(newRow);
                newRow.add(wrapper.getAlignmentLeft());
            }
            row = rowFillMarkers.size();
            if (row < maxHeight) {
                rowFillMarkers.add(end);
                final ArrayList<CompoundLocalAlignment> newRow = new ArrayList<CompoundLocalAlignment>();
                rowAlignments.add(newRow);
                newRow.add(wrapper.getAlignmentRight());
            }
        } else {
            row = rowFillMarkers.size();
            if (row < maxHeight) {
                rowFillMarkers.add(end);
                final ArrayList<CompoundLocalAlignment> newRow = new ArrayList<CompoundLocalAlignment>();
                rowAlignments.add(newRow);
                newRow.add(wrapper.getAlignment());
            }
        }

        // Tracks the highest returned row so getMaxCoverage also reflects matches dropped at the
        // row cap.
        if (row > maxRow) {
            maxRow = row;
        }
        // Adds coverage only for the part before the origin, clipping child ends at globalLength;
        // layoutWrappedMatch counts the rest.
        for (LocalAlignmentWrapper subWrapper : wrapper.getSubWrappers()) {
            for (DoubleInt childInterval : getDistinctChildIntervals(subWrapper)) {
                int childStart = childInterval.n1;
                int childEnd = childInterval.n2;
                if (childStart < globalLength) {
                    childEnd = Math.min(childEnd, globalLength);
                    addCoverage(subWrapper.getAlignment(), childStart, childEnd);
                }
            }
        }

        // Variants are collected with the returned row even when the match was dropped at
        // maxHeight.
        if (calculateVariantsForCoverageGraph) {
            addVariants(wrapper, row);
        }
        return row;
    }

    /**
     * Merges the child alignments of one sub-wrapper into disjoint intervals. A child that starts
     * at or before the current interval's end extends it, otherwise the current interval is
     * closed. Only the current interval is compared, so children are expected in start order.
     * Example: children (10, 20), (18, 30) and (40, 50) give (10, 30) and (40, 50).
     */
    private List<DoubleInt> getDistinctChildIntervals(LocalAlignmentWrapper wrapper) {
        final CompoundLocalAlignment cla = wrapper.getAlignment();

        final List<DoubleInt> childIntervals = new ArrayList<DoubleInt>();
        DoubleInt curInterval = null;
        boolean completelyWrapped = false;
        for (int i = 0; i < cla.getChildLocalAlignmentCount(); i++) {
            BasicLocalAlignment childAlignment = cla.getChildLocalAlignment(i);
            // Child i is bounded by separators i and i + 1 of the compound alignment.
            int childStart = positionProvider.getStartPosition(childAlignment, cla.getChildLocalAlignmentSeparator(i),
                    false);
            int childEnd = positionProvider.getEndPosition(childAlignment,
                    cla.getChildLocalAlignmentSeparator(i + 1), false);
            if (curInterval == null) {
                // Decided once from the first child: if it starts at or after the wrapper's end,
                // every interval of this wrapper is moved back by globalLength.
                completelyWrapped = childStart >= wrapper.getEndPosition();
                curInterval = DoubleInt.with(childStart, childEnd);
            } else if (childStart <= curInterval.n2) {
                curInterval = DoubleInt.with(curInterval.n1, Math.max(childEnd, curInterval.n2));
            } else {
                addChildInterval(childIntervals, curInterval, completelyWrapped);
                curInterval = DoubleInt.with(childStart, childEnd);
            }
        }
        if (curInterval != null) {
            addChildInterval(childIntervals, curInterval, completelyWrapped);
        }
        return childIntervals;
    }

    /**
     * Shifts the interval's own fields in place, which is fine here because each interval is
     * freshly built in getDistinctChildIntervals.
     */
    void addChildInterval(List<DoubleInt> childIntervals, DoubleInt interval, boolean wrap) {
        if (wrap) {
            interval.n1 -= globalLength;
            interval.n2 -= globalLength;
        }
        childIntervals.add(interval);
    }
    
    void finishedAddingRows() {
        this.finishedAddingRows  = true;
    }

    /**
     * Coverage is kept per read type, so each type's graph can be drawn separately.
     */
    private void addCoverage(CompoundLocalAlignment cla, int start, int end) {
        ReadTypeEnum readType = AbstractMatchTrackSessionRendererPresentationModel.getReadType(cla);
        coveragesHandler.addCoverage(start, end, readType);
    }

    /**
     * Collects each sub-wrapper's alterations into position-to-symbols maps first, so repeated
     * alterations at one position merge into one consensus entry before being counted once per
     * sub-wrapper.
     */
    private void addVariants(LocalAlignmentWrapper wrapper, int row) {
        for (LocalAlignmentWrapper subWrapper : wrapper.getSubWrappers()) {
            final ReadTypeEnum readType = AbstractMatchTrackSessionRendererPresentationModel.getReadType(subWrapper
                    .getAlignment());
            final Iterator<SequenceAlteration> sequenceAlterations = subWrapper.getAlterationIterator(mainResidueIterator,
                    viewStart, viewEnd, circularChromosomeLength);
            if (sequenceAlterations.hasNext()) {
                // Create maps refPos -> symbols
                final MutableIntObjectMap<byte[]> insertionPosToSymbols = IntObjectMaps.mutable.empty();
                final MutableIntObjectMap<byte[]> mismatchPosToSymbol = IntObjectMaps.mutable.empty();
                for (SequenceAlteration seqAlt : IteratorTools.foreach(sequenceAlterations)) {
                    // The modulo folds positions past the origin back onto the reference, for
                    // example 103 becomes 3 with globalLength 100.
                    final int refPos = readPos2RefPoser.getReferencePosition(seqAlt.getStart()) % globalLength;
                    if (seqAlt instanceof Insertion) {
                        // Insertions occupy no reference positions, so only their start is tested,
                        // with length 0.
                        if (!outsideView(refPos, 0)) {
                            insertionPosToSymbols.put(refPos, mergeMismatchSymbols(insertionPosToSymbols.get(refPos), seqAlt.getAlternativeSymbols()));
                        }
                    } else if (seqAlt instanceof Deletion) {
                        final Deletion deletion = (Deletion) seqAlt;
                        final int length = deletion.getDeletionLength();
                        if (!outsideView(refPos, length)) {
                            // Each deleted position inside the view is recorded with an empty
                            // symbol array, which marks a deletion in the mismatch map.
                            for (int i = 0; i < length; i++) {
                                final int pos = (refPos + i) % globalLength;
                                if ((pos >= viewStart) && (pos < viewEnd)) {
                                    mismatchPosToSymbol.put(pos, mergeMismatchSymbols(mismatchPosToSymbol.get(pos), new byte[0]));
                                }
                            }
                        }
                    } else { // mismatch
                        final byte[] alternativeSymbols = seqAlt.getAlternativeSymbols(); 
                        final int length = alternativeSymbols.length;
                        // Consecutive mismatch symbols go to consecutive reference positions,
                        // wrapping at globalLength.
                        if (!outsideView(refPos, length)) {
                            int mismatchRefPos = refPos;
                            for (byte mismatchSymbol : alternativeSymbols) {
                                mismatchPosToSymbol.put(mismatchRefPos, mergeMismatchSymbols(mismatchPosToSymbol.get(mismatchRefPos), new byte[] {mismatchSymbol}));
                                mismatchRefPos = ((mismatchRefPos + 1) % globalLength);
                            }
                        }
                    }
                }
                // Only now are the merged maps handed to the shared handlers, one count per
                // position and sub-wrapper.
                for (IntObjectPair<byte[]> insertion : insertionPosToSymbols.keyValuesView()) {
                    final int refPos = insertion.getOne();
                    final byte[] insertionSymbols = insertion.getTwo();
                    insertionsHandler.addVariant(refPos, readType, insertionSymbols, row);
                }
                for (IntObjectPair<byte[]> mismatch : mismatchPosToSymbol.keyValuesView()) {
                    final int refPos = mismatch.getOne();
                    final byte[] mismatchSymbol = mismatch.getTwo();
                    mismatchesHandler.addVariant(refPos, readType, mismatchSymbol, row);
                }
            }
        }

    }
    
    /**
     * True when [refPos, refPos + length] ends before the view, or starts after it without
     * wrapping back into it. Example with view 10..50 and globalLength 100: refPos 5 and length 3
     * end at 8, so it is outside; refPos 98 and length 20 wraps to 18, past viewStart, so it is
     * not outside.
     */
    private boolean outsideView(final int refPos, final int length) {
        return (((refPos + length) < viewStart) || (refPos > viewEnd && ((refPos + length) - globalLength) <= viewStart));
    }

    /**
     * Merges two symbol arrays position by position. A null existing array yields the new one.
     * Differing symbols are replaced by their DNA consensus, and new symbols beyond the old length
     * are appended. Example: existing [x] and new [y, z] give [consensus(x, y), z]. The existing
     * array is changed in place unless it had to be lengthened.
     */
    private byte[] mergeMismatchSymbols(byte[] mismatchSymbols, byte[] newMismatchSymbols) {
        if (mismatchSymbols == null) {
            return newMismatchSymbols;
        }
        final int originalALength = mismatchSymbols.length;
        if (mismatchSymbols.length < newMismatchSymbols.length) {
            mismatchSymbols = Arrays.copyOf(mismatchSymbols, newMismatchSymbols.length);
        }
        // Replace with consensus
        for (int i = 0; i < originalALength && i < newMismatchSymbols.length; i++) {
            if (mismatchSymbols[i] != newMismatchSymbols[i]) {
                mismatchSymbols[i] = AlphabetTools.getDnaAlphabet().getConsensus(mismatchSymbols[i], newMismatchSymbols[i]);
            }
        }
        // Add new stuff
        for (int i = originalALength; i < newMismatchSymbols.length; i++) {
            mismatchSymbols[i] = newMismatchSymbols[i];
        }
        return mismatchSymbols;
    }
    
    /**
     * Rows past the end yield an empty list rather than an exception.
     */
    List<CompoundLocalAlignment> getAlignmentsForRow(int row) {
        if (row < rowAlignments.size()) {
            return rowAlignments.get(row);
        }
        return Collections.emptyList();
    }

    /**
     * wrappedAlignments can be shorter than rowAlignments, so rows without wrapped parts fall back
     * to an empty list.
     */
    List<CompoundLocalAlignment> getWrappedAlignmentsForRow(int row) {
        if (row < wrappedAlignments.size()) {
            return wrappedAlignments.get(row);
        }
        return Collections.emptyList();
    }

    public int getViewStart() {
        return viewStart;
    }

    public int getViewEnd() {
        return viewEnd;
    }

    /**
     * Return the number of rows used by the layout.
     */
    public int getMaxCoverage() {
        // maxRow can be larger than the row count when matches were dropped at maxHeight.
        return Math.max(this.maxRow, rowFillMarkers.size());
    }
    
    public boolean hasCoverage(ReadTypeEnum type) {
        return coveragesHandler.hasCoverage(type);
    }

    public int[] getCoverage(ReadTypeEnum type) {
        return coveragesHandler.getCoverage(type);
    }
    
    /**
     * Return the maximum number of reads overlapping a reference position between refStart and refEnd. 
     * 
     * Return 0 if this method is called before we are finished adding rows.
     */
    int getMaxCoverage(int refStart, int refEnd) {
        // Coverage is reported only after finishedAddingRows, so partial results are never shown.
        if (!finishedAddingRows) {
            return 0;
        } 
        return coveragesHandler.getMaxTotalCoverage(refStart, refEnd);
    }
    
    Iterator<OverflowGraphVariant> getMismatches(int refStart, int refEnd) {
        return mismatchesHandler.getVariants(refStart, refEnd);
    }
    
    Iterator<OverflowGraphVariant> getInsertions(int refStart, int refEnd) {
        return insertionsHandler.getVariants(refStart, refEnd);
    }
    
    /**
     * One variant at a reference position for one read type, plus how many times it was seen.
     * equals and hashCode leave out count, so a key built with count -1 matches any entry with the
     * same position, type and symbols.
     */
    static class OverflowGraphVariant {
        
        final int refPos;
        final ReadTypeEnum readType;
        final byte[] variantSymbols;
        final int count;

        private OverflowGraphVariant(int refPos, ReadTypeEnum readType, byte[] variantSymbols, int count) {
            this.refPos = refPos;
            this.readType = readType;
            this.variantSymbols = variantSymbols;
            this.count = count;
        }
        
        @Override
        public String toString() {
            return String.format("OverflowGraphVariant[refPos=%d, readType=%s, variantSymbols=%s, count=%s]", refPos, readType, Arrays.toString(variantSymbols), count);
        }
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(variantSymbols);
            result = prime * result + ((readType == null) ? 0 : readType.hashCode());
            result = prime * result + refPos;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final OverflowGraphVariant other = (OverflowGraphVariant) obj;
            if (readType != other.readType)
                return false;
            if (refPos != other.refPos)
                return false;
            if (!Arrays.equals(variantSymbols, other.variantSymbols))
                return false;
            return true;
        }

    }
    
    private class VariantHandler {
        /**
         * Reference position to variant-to-count map; emptied when the sorted copy is built.
         */
        private final MutableIntObjectMap<MutableObjectIntMap<OverflowGraphVariant>> refPosToOverflowGraphInsertionToRows;
        /**
         * Null until the first getVariants call; once set it marks the handler as read-only.
         */
        private MutableSortedMap<Integer, MutableObjectIntMap<OverflowGraphVariant>> sortedRefPosToOverflowGraphInsertionToRows = null;
        
        public VariantHandler() {
            refPosToOverflowGraphInsertionToRows = IntObjectMaps.mutable.empty();
        }

        /**
         * Each call raises the count for this position, read type and symbol sequence by one.
         * Symbol codes above 4 are capped at 4 in the given array itself, before the key is built,
         * so they count as one variant.
         */
        public void addVariant(int refPos, ReadTypeEnum readType, byte[] variantSymbols, int row) {
            if (sortedRefPosToOverflowGraphInsertionToRows != null) {
                throw new IllegalStateException("Must not call addVariant after calling getVariants(..)");
            }
            // The intersection cast makes the factory lambda serializable.
            final MutableObjectIntMap<OverflowGraphVariant> overflowGraphInsertionToRows = refPosToOverflowGraphInsertionToRows.getIfAbsentPut(refPos, (Function0 & Serializable) ObjectIntMaps.mutable::empty);
            for (int i = 0; i < variantSymbols.length; i++) {
                if (variantSymbols[i] > 4) {
                    // symbols above 4 are all mapped to 4
                    variantSymbols[i] = 4;
                }
            }
            final OverflowGraphVariant overflowGraphInsertionKey = new OverflowGraphVariant(refPos, readType, variantSymbols, -1);
            overflowGraphInsertionToRows.addToValue(overflowGraphInsertionKey, 1);
        }
        
        /**
         * The first call copies everything into a map sorted by position and clears the hash map,
         * so later addVariant calls throw. Queries are half-open, [refStart, refEnd), by
         * SortedMap.subMap. Variants are returned in position order, and each is a new object that
         * carries its count.
         */
        public Iterator<OverflowGraphVariant> getVariants(int refStart, int refEnd) {
            if (sortedRefPosToOverflowGraphInsertionToRows == null) {
                sortedRefPosToOverflowGraphInsertionToRows = refPosToOverflowGraphInsertionToRows.keyValuesView()
                        .toSortedMap((Function & Serializable) pair -> ((IntObjectPair<?>) pair).getOne(),
                                     (Function & Serializable) pair -> ((IntObjectPair<MutableObjectIntMap<OverflowGraphVariant>>) pair).getTwo());
                refPosToOverflowGraphInsertionToRows.clear();
            }
            final SortedMap<Integer, MutableObjectIntMap<OverflowGraphVariant>> refPosToOverflowGraphInsertionToRowsInterval = sortedRefPosToOverflowGraphInsertionToRows.subMap(refStart, refEnd);
            return new Iterator<MatchLayouter.OverflowGraphVariant>() {
                
                private final Iterator<Map.Entry<Integer, MutableObjectIntMap<OverflowGraphVariant>>> refPosToOverflowGraphInsertionToRowsIterator = refPosToOverflowGraphInsertionToRowsInterval.entrySet().iterator();
                private Map.Entry<Integer, MutableObjectIntMap<OverflowGraphVariant>> refPosToOverflowGraphInsertionToRowsThis = null;
                private Iterator<ObjectIntPair<OverflowGraphVariant>> overflowGraphInsertionToRowsIterator;
                
                private OverflowGraphVariant next = null;
                
                // Caches one look-ahead element. It walks the entries of the position range and
                // the variants within each entry, and moves to the next entry when the inner
                // iterator is exhausted.
                private void findNext() {
                    if (next != null) {
                        return;
                    }
                    while (refPosToOverflowGraphInsertionToRowsIterator.hasNext() || (overflowGraphInsertionToRowsIterator != null && overflowGraphInsertionToRowsIterator.hasNext())) {
                        if (refPosToOverflowGraphInsertionToRowsThis == null) {
                            refPosToOverflowGraphInsertionToRowsThis = refPosToOverflowGraphInsertionToRowsIterator.next();
                            overflowGraphInsertionToRowsIterator = refPosToOverflowGraphInsertionToRowsThis.getValue().keyValuesView().iterator();
                        }
                        if (overflowGraphInsertionToRowsIterator.hasNext()) {
                            final ObjectIntPair<OverflowGraphVariant> overflowGraphInsertionToRows = overflowGraphInsertionToRowsIterator.next();
                            final OverflowGraphVariant key = overflowGraphInsertionToRows.getOne();
                            next = new OverflowGraphVariant(key.refPos, key.readType, key.variantSymbols, overflowGraphInsertionToRows.getTwo());
                            return;
                        }
                        refPosToOverflowGraphInsertionToRowsThis = null;
                    }
                    next  = null;
                }
                
                @Override
                public boolean hasNext() {
                    findNext();
                    return next != null;
                }

                @Override
                public OverflowGraphVariant next() {
                    findNext();
                    final OverflowGraphVariant output = next;
                    next = null;
                    return output;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    /**
     * Objects of this class work as coverage counter. They are called to increase coverage on elements when reads cover
     * elements and return coverage when the coverage is needed by a track renderer.
     */
    private static class CoveragesHandler {
        /**
         * Difference arrays per read type: +1 where coverage starts and -1 where it ends, indexed
         * from refStart; each is created on first use.
         */
        private final Map<ReadTypeEnum, int[]> coverageDeltas = new EnumMap<ReadTypeEnum, int[]>(ReadTypeEnum.class);
        private final int refStart;
        private final int refEnd;
        
        public CoveragesHandler(int refStart, int refEnd) {
            this.refStart = refStart;
            this.refEnd = refEnd;
        }
        
        /**
         * Only [start, end) overlapping the view counts. Example with view 100..110 and read
         * 105..108: delta[5]++ and delta[8]--, so positions 105, 106 and 107 get coverage 1.
         * Starts before the view add at index 0, and ends at or past refEnd add no decrement.
         */
        public void addCoverage(int start, int end, ReadTypeEnum readType) {
            if (end <= refStart || start >= refEnd) {
                return;
            }
            final int[] coverageDelta = getCoverageDelta(readType);
            if (start <= refStart) {
                coverageDelta[0]++;
            } else {
                coverageDelta[index(start)]++;
            }
            if (end < refEnd) {
                coverageDelta[index(end)]--;
            }
        }
        
        private int[] getCoverageDelta(ReadTypeEnum readType) {
            int[] coverage = coverageDeltas.get(readType);
            if (coverage == null) {
                coverage = new int[refEnd - refStart];
                coverageDeltas.put(readType, coverage);
            }
            return coverage;
        }

        /**
         * Running sum of the deltas gives the coverage at each view position; a read type with no
         * coverage yields an all-zero array.
         */
        public int[] getCoverage(ReadTypeEnum readType) {
            final int[] coverage = new int[refEnd - refStart];
            final int[] coverageDelta = coverageDeltas.get(readType);
            if (coverageDelta == null) {
                return coverage;
            }
            int curCoverage = 0;
            for (int i = 0; i < coverage.length; i++) {
                curCoverage += coverageDelta[i];
                coverage[i] = curCoverage;
            }
            return coverage;
        }
        
        /**
         * True once any coverage of this type touched the view, because the array is created only
         * after the range check.
         */
        public boolean hasCoverage(ReadTypeEnum readType) {
            return coverageDeltas.containsKey(readType);
        }

        /**
         * Sums all read types' deltas from index 0, because coverage from reads starting before
         * start must already be counted, but only positions from startI onward can set the
         * maximum. end is clipped to refEnd. Example: deltas +2 at index 0 and +1 at index 3 give
         * a maximum of 3 over positions 3..5.
         */
        public int getMaxTotalCoverage(int start, int end) {
            final ArrayList<int[]> deltas = new ArrayList<int[]>(coverageDeltas.values());
            int maxCoverage = 0;
            int curCoverage = 0;
            final int startI = start - refStart;
            final int endI = Math.min(end, refEnd) - refStart;
            for (int i = 0; i < endI; i++) {
                for (int[] delta : deltas) {
                    curCoverage += delta[i];
                }
                if (curCoverage > maxCoverage && startI <= i) {
                    maxCoverage = curCoverage;
                }
            }
            return maxCoverage;
        }

        private int index(int pos) {
            return pos - refStart;
        }
    }

    /**
     * Maps a position from an alteration to a reference position; MatchLayouter applies
     * globalLength modulo afterwards.
     */
    public interface ReadPositionToReferencePositionTranslator {
        int getReferencePosition(int position);
    }
    
}
