/*
 * Gathers alignment statistics for one reference region at a time from a match list. For each
 * reference position it collects symbol counts, qualities and depth, and for each read it collects
 * unaligned margins, match and mismatch runs, orientations and insert lengths. iterate sets up a
 * fresh MappingCounters, a depth session checked out from the shared SegmentedIntArray and a bit
 * set of unaligned ends, then hands over to the inherited iterate. That inherited iterate feeds
 * the position handler, which gathers symbols until done closes a position, and it calls
 * scatteredAlignmentStart for each scattered alignment. getResult must follow iterate: it closes
 * the session and returns a result whose allDone merges this region's stats into the shared result
 * counters.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.genomics.base.algo.mappingreport.NucleotideMapping;
import com.zalvevio.api.genomics.base.algo.variation.iterator.AbstractMatchListIterator;
import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PairedMode;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionHandler;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.RegionMatchListIterator;
import com.zalvevio.api.genomics.base.algo.variation.iterator.ResultMatchListIterator;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.GapCountFormatter;

import java.util.Arrays;
import java.util.BitSet;

public class AlignmentStatisticsIterator
extends AbstractMatchListIterator
implements RegionMatchListIterator, ResultMatchListIterator {
    
    /**
     * Supplies a depth session for each region; checkOut takes the region bounds passed to
     * iterate.
     */
    private final SegmentedIntArray store;
    /**
     * Depth session for the current region, indexed by offset from the region start; it is valid
     * from iterate until getResult closes it.
     */
    private IoArray.Session.Int depthCounts;
    /**
     * One bit per region-relative position where an unaligned read end was seen, so repeated ends
     * at the same position count once.
     */
    private BitSet unalignedEnds;
    /**
     * Shared target that every region's stats are merged into when allDone runs.
     */
    private final MappingCounters result;
    /**
     * Counters for the current region only, replaced on each iterate call; every getter below
     * reads from it.
     */
    private MappingCounters stats;

    /**
     * Parameters that disable repeat and duplicate skipping and write optimisation, and use all
     * paired reads, so every alignment in the list reaches the handlers.
     */
    private final static MatchListIteratorParameters defaultParameters = new MatchListIteratorParameters() {
        @Override
        public boolean getSkipRepeats() {
            return false;
        }

        @Override
        public boolean getSkipDuplicates() {
            return false;
        }

        @Override
        public int getSkipRepeatRegionMinimumLength() {
            return -1;
        }

        @Override
        public PairedMode getPairedMode() {
            return PairedMode.USE_ALL;
        }

        @Override
        public boolean optimizeWrites() {
            return false;
        }
    };

    /**
     * The match list is also stored in the inherited field so that recordSingleRead can look up
     * read groups.
     */
    AlignmentStatisticsIterator(SegmentedIntArray store, MappingCounters result, MatchList matchList, SymbolSource symbolSource) {
        super(matchList, symbolSource, 1, false, defaultParameters);
        this.store = store;
        this.result = result;
        this.matchList = matchList;
    }

    @Override
    public void iterate(int start, int end, boolean isWrapped, Activity activity) {
        // Each region gets its own depth session, stats and bit set before traversal, so nothing
        // from an earlier region leaks into this one.
        depthCounts = store.checkOut(start, end);
        stats = new MappingCounters();
        unalignedEnds = new BitSet();
        super.iterate(start, end, isWrapped, activity);
    }

    @Override
    protected PositionHandler createPositionHandler() {
        return new PositionHandler() {

            private byte referenceSymbol;
            // Slot 0 counts symbol -1 and slots 1 to 4 count symbols 0 to 3; symbolTotal also
            // counts symbols that have no slot.
            private int[] symbolCounts;
            private int symbolTotal;
            private byte currentSymbol;
            private boolean mixedSymbols;
            private boolean nonSpecificSeen;
            private int startPosition;
            private int readIndex;

            {
                symbolCounts = new int[5];
                currentSymbol = -2;
                mixedSymbols = false;
            }
            
            @Override
            public void init(int startPosition, int level, int segmentPosition, byte referenceSymbol) {
                this.referenceSymbol = referenceSymbol;

                this.startPosition = startPosition;
                this.readIndex = level;
                
                Arrays.fill(symbolCounts, 0);
                symbolTotal = 0;
                mixedSymbols = false;
                nonSpecificSeen = false;
                currentSymbol = -2;
            }

            @Override
            public void handleMatch(PositionInfo positionInfo, int level) {
                recordPosition(positionInfo);
            }

            @Override
            public void handleDelete(PositionInfo positionInfo, int level) {
                recordPosition(positionInfo);
            }

            private void recordPosition(PositionInfo positionInfo) {
                byte symbol = positionInfo.getForwardSymbol();

                // The bit index is relative to the region start, so an end just after the position
                // sets the next bit along.
                if (isUnalignedEndBeforePosition()) {
                    unalignedEnds.set(startPosition - start);
                } 
                if (isUnalignedEndAfterPosition()) {
                    unalignedEnds.set(startPosition - start + 1);
                }
                
                countSymbol(symbol);
                // Qualities are recorded only when the symbol, its quality and the reference
                // symbol are all known and below 4; an equal symbol goes to the distribution
                // getMatchQualities returns, any other to the one getMismatchQualities returns.
                if (symbol != -1
                        && positionInfo.getQuality() != -1
                        && symbol < 4 && referenceSymbol < 4) {
                    if (symbol == referenceSymbol) {
                        stats.consensusLengths.add(positionInfo.getQuality());
                    } else {
                        stats.coverageLevels.add(positionInfo.getQuality());
                    }
                }
                
                // Unlike the quality step, this split is not filtered: a -1 symbol or a reference
                // symbol above 3 still adds the segment position, equal symbols to
                // getMatchSegmentPositions and others to getMismatchSegmentPositions.
                int position = positionInfo.getSegmentPosition();
                if (symbol == referenceSymbol) {
                    stats.mismatchCounts.add(position);
                } else {
                    stats.multiMatchCounts.add(position);
                }

                trackCurrentSymbol(positionInfo);

                // Ored over all alignments at the position, so done counts the position once
                // however many non-specific matches it held.
                nonSpecificSeen |= positionInfo.isFromNonSpecificMatch();

            }

            // -2 marks that no symbol has been seen yet at this position
            private void trackCurrentSymbol(PositionInfo positionInfo) {
                // Compares each symbol at the position with the first one seen; the sentinel is
                // restored when the last alignment at the position is passed, so the next position
                // starts fresh.
                byte symbol = positionInfo.getForwardSymbol();
                if (currentSymbol == -2) {
                    currentSymbol = symbol;
                } else {
                    if (symbol != currentSymbol) {
                        mixedSymbols = true;
                    }
                }
                if (positionInfo.getRemainingAlignmentsAtPosition()==1) {
                    currentSymbol = -2;
                }
            }

            private void countSymbol(byte symbol) {
                // A -1 symbol goes to slot 0 and 0 to 3 go to slots 1 to 4, while symbols of 4 or
                // more raise only the total.
                if (symbol < 4) symbolCounts[symbol+1]++;
                symbolTotal++;
            }            
            
            @Override
            public void done(int level) {
                if (referenceSymbol > 3) return;
                if (symbolTotal > 0) {
                    // Counts positions with at least one symbol, as reported by getPositionCount.
                    // Example: reference 0 with symbols 0, 0 and 2 gives a total of 3 and calls
                    // readStats.get(0, 0).add(3, 2) and readStats.get(0, 2).add(3, 1).
                    stats.brokenReadsWithMateMappedToOtherCount++;
                    for (byte i = -1; i < 4; i++) {
                        int symbolCount = symbolCounts[i+1];
                        if (symbolCount>0) {
                            stats.readStats.get(referenceSymbol, i).add(symbolTotal, symbolCount);
                            addSymbolPair(referenceSymbol, i, symbolCount);
                        }
                    }
                } 

                // Depth is written only for level -1, at the region-relative offset of the
                // position.
                if (readIndex==-1) {
                    depthCounts.add(startPosition - start, symbolTotal);
                }

                // A position whose alignments disagree on the symbol raises the counter
                // getEqualPositionCount returns.
                if (mixedSymbols) {
                    stats.brokenReadsWithMateMappedToNoneCount++;
                    mixedSymbols = false;                    
                }
                if (nonSpecificSeen) {
                    stats.readCount++;
                    nonSpecificSeen = false;
                }
            }
        };
    }

    /**
     * Adds count occurrences of the reference and read symbol pair to the mapping that
     * getSymbolMapping returns.
     */
    private void addSymbolPair(byte referenceSymbol, byte iteratedSymbol, int count) {
        stats.nucleotideMapping.add(referenceSymbol, iteratedSymbol, count);
    }

    /**
     * Takes per-column main and match flags over the whole match length and derives both
     * run-length distributions from them.
     */
    private void recordLocalAlignment(BasicLocalAlignment localAlignment) {
        int length = localAlignment.getMatchLength();
        boolean[] mainResidues = localAlignment.getMainResidues(0, length);
        boolean[] matchResidues = localAlignment.getMatchResidues(0, length);
        recordMatchRuns(mainResidues, matchResidues);
        recordMismatchRuns(mainResidues, matchResidues);
    }

    /**
     * Basic alignments add nothing here; per-read statistics come only from scattered alignments.
     */
    @Override
    public void basicAlignmentStart(AlignmentInfo alignment, int level) {

    }

    @Override
    public void basicAlignmentEnd(AlignmentInfo alignment, int level) {

    }

    @Override
    public void scatteredAlignmentStart(AlignmentInfo alignmentInfo, int parentLevel) {
        ScatteredLocalAlignment localAlignments = alignmentInfo.getScatteredLocalAlignment();
        // Example: for a region with start 100 and end 200, an alignment whose main end is 150 is
        // counted in the unwrapped pass and one ending at 250 only in the wrapped pass, so no
        // alignment is counted twice.
        boolean hasStartPosition = end>=localAlignments.getMainEndPosition() && localAlignments.getMainEndPosition()>start;
        // alignments ending inside the region are counted in the unwrapped pass, all others in the wrapped pass
        boolean skip = !hasStartPosition && !isWrapped() || hasStartPosition && isWrapped();
        if (skip) return;
        // Each child alignment's match and mismatch runs are recorded before the per-read
        // statistics.
        for (int i = 0; i < localAlignments.getChildLocalAlignmentCount(); i++) {
            BasicLocalAlignment localAlignment = localAlignments.getChildLocalAlignment(i);
            recordLocalAlignment(localAlignment);
        }
        BasicSequence sequence = localAlignments.getBasicSequence();
        // A paired-end alignment records both mates together; any other scattered alignment is
        // treated as a single read.
        if (localAlignments instanceof PairedEndLocalAlignment) {
            recordPairedEnd(localAlignments, sequence);                
        } else {
            recordSingleRead(localAlignments, sequence);
        }
        
    }

    private void recordPairedEnd(ScatteredLocalAlignment localAlignments, BasicSequence sequence) {
        // Unaligned lengths in order: left mate start, left mate end, right mate start and right
        // mate end, each measured within the concatenated mate sequences.
        int[] offsets = new int[4];
        PairedEndLocalAlignment pairedEndLocalAlignment = (PairedEndLocalAlignment) localAlignments;
        int lLength = pairedEndLocalAlignment.getLeftSequenceLength();
        int rLength = pairedEndLocalAlignment.getRightSequenceLength();
        
        int positionCount = localAlignments.getMultiMatchCount();

        // Each mate length goes to insertionLengths, and also to deletionLengths when the pair has
        // more than one match position.
        stats.pairedData = true;
        stats.insertionLengths.add(lLength);
        stats.insertionLengths.add(rLength);

        if (1 < positionCount) {
            stats.deletionLengths.add(lLength);
            stats.deletionLengths.add(rLength);
        }

        // The match position count is added once per mate, so both mates weigh the same.
        stats.brokenPairCorrectOrientationDistances.add(positionCount);
        stats.brokenPairCorrectOrientationDistances.add(positionCount);

        
        CompoundLocalAlignment left = pairedEndLocalAlignment.getLeftLocalAlignment();
        offsets[0] = left.getMatchStartPosition();     
        offsets[1] = lLength - left.getMatchEndPosition();

        // Reverse-complemented mates go to the count getReverseReadCount returns and others to the
        // one getForwardReadCount returns.
        if (left.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED)) {
            stats.readsInPairsCount++;
        } else {
            stats.coveredReferencePositionCount++;
        }

        CompoundLocalAlignment right = pairedEndLocalAlignment.getRightLocalAlignment();
        // The right mate's positions are shifted by the left length. Example: lLength 100, rLength
        // 100, right match start 103 and pair match end 198 give offsets 3 and 2.
        offsets[2] = right.getMatchStartPosition() - lLength;
        offsets[3] = lLength + rLength - pairedEndLocalAlignment.getMatchEndPosition();

        if (right.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED)) {
            stats.readsInPairsCount++;
        } else {
            stats.coveredReferencePositionCount++;
        }        

        // Gap positions plus tail indels for each mate; a mate with a non-zero distance also adds
        // its length to pairedDistances.
        int distance = mismatchCount(getMainResidueIterator(), sequence, pairedEndLocalAlignment.getLeftLocalAlignment());
        stats.brokenPairIncorrectOrientationDistances.add(distance);
        if (0 < distance) stats.pairedDistances.add(lLength);
        distance = mismatchCount(getMainResidueIterator(), sequence, pairedEndLocalAlignment.getRightLocalAlignment());
        stats.brokenPairIncorrectOrientationDistances.add(distance);
        if (0 < distance) stats.pairedDistances.add(rLength);
        
        // Two reads per pair are counted here, and the main span size goes to readLengths once per
        // pair.
        stats.referenceGcContents+=2;
        stats.readLengths.add(pairedEndLocalAlignment.getMainSpanSize());

        // grouped by the number of non-zero offsets
        switch (4 - ArrayTools.countOccurrences(offsets, 0)) {
            // Example: offsets {5, 5, 0, 0} fall under case 2 and add 5 twice. All four zero
            // matches no case and adds nothing, and negative offsets count toward the case but
            // addNonZero skips them.
            case 1:
                addNonZero(stats.oneUnalignedEndForAllReadsLengths, offsets);
                break;
            case 2:
                addNonZero(stats.twoUnalignedEndsForAllReadsLengths, offsets);
                break;
            case 3:
                addNonZero(stats.oneUnalignedEndForSingleReadLengths, offsets);
                break;
            case 4:
                addNonZero(stats.zeroCoverageRegionLengths, offsets);
                break;
        }
        
        // Each mate's start and end offsets go to the gap distributions returned by getGapSpans
        // and getSplitGapSpans.
        addGapPair(stats.qualitiesForMatches, stats.qualitiesForMismatches, offsets[0], offsets[1]);
        addGapPair(stats.qualitiesForMatches, stats.qualitiesForMismatches, offsets[2], offsets[3]);
        
    }

    private void recordSingleRead(ScatteredLocalAlignment localAlignments, BasicSequence sequence) {

        // The same counters as in recordPairedEnd are filled for one read, using its full sequence
        // length.
        boolean isReverse = ReverseTools.isReversed(sequence);
        int length = sequence.getLength();
        int positionCount = localAlignments.getMultiMatchCount();
        stats.insertionLengths.add(length);
        if (1 < positionCount) {
            stats.deletionLengths.add(length);
        }
        stats.brokenPairCorrectOrientationDistances.add(positionCount);
        if (isReverse) {
            stats.readsInPairsCount++;
        } else {
            stats.coveredReferencePositionCount++;
        }
        // Distance here is the indel count plus aligned mismatches, not the GapCountFormatter
        // count used for paired mates.
        int distance = localAlignments.getIndelCount() + localAlignments.getAlignedMismatchCount(getMainResidueIterator());
        stats.brokenPairIncorrectOrientationDistances.add(distance);
        if (0 < distance) stats.pairedDistances.add(length);

        // Only reads carrying this annotation contribute paired data; a null annotation value is
        // counted separately as a forward read.
        if (sequence.hasAnnotation("assembly_paired_end_info")) {
            stats.pairedData = true;
            PairedEndAnnotation peInfo = (PairedEndAnnotation)sequence.getAnnotation("assembly_paired_end_info");
            if (peInfo==null) {
                stats.forwardReadCount++;
            } else if (peInfo.getReferenceNr()<0) {
                // A negative reference number raises the unaligned end count. The insert length is
                // measured only when the read is known not to be the left mate and the mate's main
                // end is known.
                stats.unalignedEndPositionsCount++;
                if (PairedEndInfoTools.knowsIsLeft(peInfo) && PairedEndInfoTools.knowsMainEnd(peInfo) && !peInfo.isLeft()) {
                    int readGroupIndex = localAlignments.getReadGroupIndex();
                    PairedSequenceListTools.ReadOrientation expectedOrientation = null;
                    // Read group index 0 stands for the default orientation; other indexes are
                    // one-based into the match list's read groups.
                    if (readGroupIndex == 0) {
                        expectedOrientation = PairedSequenceListTools.ReadOrientation.DEFAULT;
                    } else {
                        ReadGroup readGroup = matchList.getReadGroups().get(readGroupIndex - 1);
                        expectedOrientation = readGroup.getReadOrientation();
                    }

                    boolean sequencesAreReversed = isReverse;
                    boolean mateIsReversed = peInfo.getReversed();
                    PairedSequenceListTools.ReadOrientation orientation;
                    // The orientation is taken from whichever read starts first, so when this read
                    // starts after its mate both reversal flags are negated.
                    if (localAlignments.getMainStartPosition() <= peInfo.getMainStart()) {
                        orientation = PairedSequenceListTools.ReadOrientation.valueOf(sequencesAreReversed, mateIsReversed);
                    } else {
                        orientation = PairedSequenceListTools.ReadOrientation.valueOf(!sequencesAreReversed, !mateIsReversed);
                    }

                    // These locals shadow the region bounds and span both reads. Example: a read
                    // at 1000 to 1100 with a mate at 1300 to 1400 gives insert length 400.
                    int start = Math.min(localAlignments.getMainStartPosition(), peInfo.getMainStart());
                    int end = Math.max(localAlignments.getMainEndPosition(), peInfo.getMainEnd());

                    int insertLength = end - start;
                    // Spans with the expected orientation go to getOppositeOrientationSpans, all
                    // others to getSameOrientationSpans.
                    if (orientation == expectedOrientation) {
                        stats.oneUnalignedEndForPairedReadLengths.add(insertLength);
                    } else {
                        stats.twoUnalignedEndsForSingleReadLengths.add(insertLength);
                    }
                }
            } else {
                // A mate with a non-negative reference number is counted here.
                stats.brokenReadsWithMateMappedToSameCount++;                
            }
        }

        // The read's unaligned bases before the match start and after the match end.
        int lMargin = localAlignments.getMatchStartPosition();
        int rMargin = length - localAlignments.getMatchEndPosition();
        addGapPair(stats.matchAtReadPositionCounts, stats.mismatchAtReadPositionCounts, lMargin, rMargin);
        addGapPair(stats.qualitiesForMatches, stats.qualitiesForMismatches, lMargin, rMargin);
    }

    /**
     * Both zero adds nothing. If exactly one side is non-zero, that value goes to the left
     * distribution; if both are, each goes to the right distribution. Example: (0, 7) adds 7 to
     * the left one, (3, 4) adds 3 and 4 to the right one.
     */
    private void addGapPair(FrequencyDistribution leftDistribution, FrequencyDistribution rightDistribution, int left, int right) {
        if (left!=0 || right!=0) {
            if (left==0) {
                leftDistribution.add(right);
            } else if (right==0) {
                leftDistribution.add(left);
            } else {
                rightDistribution.add(left);
                rightDistribution.add(right);
            }
        }
    }

    /**
     * Adds every strictly positive offset; zeros and negatives are skipped.
     */
    private void addNonZero(FrequencyDistribution leftDistribution, int[] offsets) {
        for (int value : offsets) {
            if (value>0) leftDistribution.add(value);
        }
    }

    /**
     * Counts columns where the match flag is set and the main flag is not; a column with the main
     * flag set ends the run, while a column with neither flag set leaves it unchanged. Example:
     * main F F T F with match T T T T gives runs 2 and 1.
     */
    private void recordMatchRuns(boolean[] mainResidues, boolean[] matchResidues) {
        int run = 0;
        for (int i = 0; i < mainResidues.length; i++) {
            if (mainResidues[i]) {
                if (run>0) {
                    stats.nonPerfectReadLengths.add(run);
                    run = 0;
                }
            } else if (matchResidues[i]) {
                run++;
            }
        }
        if (run>0) {
            stats.nonPerfectReadLengths.add(run);
        }
    }

    /**
     * Counts consecutive columns with the main flag set and the match flag clear; any other column
     * ends the run. Example: main T T F T with match all false gives runs 2 and 1.
     */
    private void recordMismatchRuns(boolean[] mainResidues, boolean[] matchResidues) {
        int run = 0;
        for (int i = 0; i < mainResidues.length; i++) {
            if (mainResidues[i] && !matchResidues[i]) {
                run++;
            } else if (run>0) {
                stats.nonSpecificReadLengths.add(run);
                run = 0;
            }
        }
        if (run>0) {
            stats.nonSpecificReadLengths.add(run);
            run = 0;
        }
    }

    /**
     * All getters read the current region's stats, so they reflect only the latest iterate call
     * and not the merged result.
     */
    public long getPositionCount() {
        return stats.brokenReadsWithMateMappedToOtherCount;
    }

    public FrequencyDistribution getMatchQualities() {
        return stats.consensusLengths;
    }

    public FrequencyDistribution getMismatchQualities() {
        return stats.coverageLevels;
    }

    public long getEqualPositionCount() {
        return stats.brokenReadsWithMateMappedToNoneCount;
    }

    public FrequencyDistribution getMismatchSegmentPositions() {
        return stats.multiMatchCounts;
    }

    public FrequencyDistribution getMatchSegmentPositions() {
        return stats.mismatchCounts;
    }

    public FrequencyDistribution getMatchRunLengths() {
        return stats.nonPerfectReadLengths;
    }

    public FrequencyDistribution getMismatchRunLengths() {
        return stats.nonSpecificReadLengths;
    }

    public FrequencyDistribution getGapSpans() {
        return stats.qualitiesForMatches;
    }

    public FrequencyDistribution getSplitGapSpans() {
        return stats.qualitiesForMismatches;
    }

    public FrequencyDistribution getLeadingUnmatched() {
        return stats.matchAtReadPositionCounts;
    }

    public FrequencyDistribution getTrailingUnmatched() {
        return stats.mismatchAtReadPositionCounts;
    }

    public FrequencyDistribution getOneNonZeroOffsets() {
        return stats.oneUnalignedEndForAllReadsLengths;
    }

    public FrequencyDistribution getTwoNonZeroOffsets() {
        return stats.twoUnalignedEndsForAllReadsLengths;
    }

    public FrequencyDistribution getThreeNonZeroOffsets() {
        return stats.oneUnalignedEndForSingleReadLengths;
    }

    public FrequencyDistribution getFourNonZeroOffsets() {
        return stats.zeroCoverageRegionLengths;
    }

    public NucleotideMapping getSymbolMapping() {
        return stats.nucleotideMapping;
    }

    public FrequencyDistribution getSameOrientationSpans() {
        return stats.twoUnalignedEndsForSingleReadLengths;
    }

    public FrequencyDistribution getOppositeOrientationSpans() {
        return stats.oneUnalignedEndForPairedReadLengths;
    }


    /**
     * Counts distinct region positions with an unaligned end. After getResult clears the bit set,
     * this needs a new iterate call first.
     */
    public long getUnalignedPositionCount() {
        return unalignedEnds.cardinality();
    }
    
    public long getNonSpecificMatchCount() {
        return stats.readCount;
    }

    /**
     * Holds one region's stats and the shared target until allDone merges them.
     */
    private static class StatisticsResult implements IteratorResult {
        private MappingCounters stats;
        private MappingCounters result;
        public StatisticsResult(MappingCounters result, MappingCounters stats) {
            this.result = result;
            this.stats = stats;
        }
        @Override
        public void allDone() {
            result.merge(stats);
        }
    }
    
    @Override
    public IteratorResult getResult() {
        // The depth session is closed and the unaligned-end count is saved into stats before the
        // bit set is released.
        depthCounts.close();
        stats.coveredReferenceLength = getUnalignedPositionCount();
        unalignedEnds = null;        
        return new StatisticsResult(result, stats);
    }

    public long getForwardReadCount() {
        return stats.coveredReferencePositionCount;
    }

    public long getReverseReadCount() {
        return stats.readsInPairsCount;
    }

    /**
     * Sums the alignment's gap positions and its tail indels as counted by GapCountFormatter.
     */
    private int mismatchCount(BulkByteIterator residueIterator, BasicSequence alignedSequence, CompoundLocalAlignment localAlignment) {
        int gapPositions = GapCountFormatter.countGapPositions(localAlignment);
        int indelsInTail = GapCountFormatter.countTailIndels(localAlignment, alignedSequence, residueIterator);
        return gapPositions + indelsInTail;
    }

}
