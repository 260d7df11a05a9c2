/*
 * Walks the alignments of a match list over one reference region and gathers mapping statistics
 * into a per-region ReadMappingSummarizerData: per-position coverage and symbol agreement, quality
 * and read-position distributions for matches and mismatches, indel and unaligned-end lengths,
 * strand and multi-match counts, and broken-pair distances. iterate opens a coverage session on
 * the shared coverage array, creates fresh data and a fresh bit set, and then hands control to the
 * base iterator. The base iterator drives the position handler for each position and calls
 * scatteredAlignmentStart for each alignment. getResult must follow iterate: it closes the session
 * and returns a result whose allDone merges the region data into the shared full data.
 */
package com.zalvevio.genomics.base.algo.mappingreport;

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
import com.zalvevio.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentImplTools;

import java.util.Arrays;
import java.util.BitSet;

/**
 * One instance can process several regions one after another, because iterate replaces all
 * per-region state; the getters only see the region processed most recently.
 */
public class ReadMappingSummarizerIterator
    extends AbstractMatchListIterator
    implements RegionMatchListIterator, ResultMatchListIterator
{
    /**
     * Repeats and duplicates are not skipped, the repeat-region minimum length is -1, all paired
     * reads are used and writes are not optimized, so every alignment the base iterator visits
     * feeds the statistics.
     */
    private final static MatchListIteratorParameters MATCH_LIST_ITERATOR_PARAMETERS = new MatchListIteratorParameters()
    {
        @Override
        public boolean getSkipRepeats()
        {
        return false;
        }
        @Override
        public boolean getSkipDuplicates()
        {
        return false;
        }
        @Override
        public int getSkipRepeatRegionMinimumLength()
        {
        return -1;
        }
        @Override
        public PairedMode getPairedMode()
        {
        return PairedMode.USE_ALL;
        }
        @Override
		public boolean optimizeWrites()
		{
        	return false;
        }
    };

    /**
     * Replaced by a new object on each iterate call; the handler, the alignment callbacks and the
     * getters all read and write this one object.
     */
    private ReadMappingSummarizerData data;

    /**
     * Opened in iterate for the current region and closed in getResult; done writes the coverage
     * of each position at offset position - start.
     */
    private IoArray.Session.Int coverageSession;
    /**
     * Shared accumulator that receives this region's data only when the returned result's allDone
     * runs.
     */
    private final ReadMappingSummarizerData fullData;
    private final MultipleInt fullCoverage;
    /**
     * Bits are offsets from the region start, so several reads marking the same offset count once;
     * getResult sets it to null, so getUnalignedEndPositionsCount works only before getResult.
     */
    private BitSet unalignedEnd;

    /**
     * matchList is also stored in the inherited field, which makeObservationsOnSingleRead uses to
     * look up read groups.
     */
    ReadMappingSummarizerIterator(MultipleInt coverageArray, ReadMappingSummarizerData fullData, MatchList matchList, SymbolSource symbolSource)
    {
        super(matchList, symbolSource, 1, false, MATCH_LIST_ITERATOR_PARAMETERS);
        this.fullCoverage = coverageArray;
        this.fullData = fullData;
        this.matchList = matchList;
    }

    /**
     * All three per-region objects are reset before delegating, so any earlier region's data is
     * dropped unless getResult was called for it first.
     */
    public void iterate(final int start, final int end, final boolean skipLastInsert, Activity activity)
    {
        this.coverageSession = fullCoverage.createSession(start, end);
        this.data = new ReadMappingSummarizerData();
        unalignedEnd = new BitSet();
        super.iterate(start, end, skipLastInsert, activity);
    }

    /**
     * The handler keeps per-position state: init resets it, handleMatch or handleDelete runs once
     * per alignment covering the position, and done then folds the totals into data.
     */
    protected PositionHandler createPositionHandler()
    {
        return new PositionHandler()
        {
            // Kept distinct from -1, which can arrive as a real forward symbol, so a first
            // observation of -1 is still told apart from no observation.
            private static final int NO_PREVIOUSLY_SEEN = -2;

            private byte mainSymbol;
            // Slot symbol + 1 holds the count for symbols -1 to 3; for example, forward symbol 2
            // is counted in slot 3.
            private int[] matchSymbolCounts = new int[5];
            private int coverage;
            private byte previouslySeen = NO_PREVIOUSLY_SEEN;
            private boolean overlappingInDisagreement = false;
            private boolean nonSpecificMatchEncountered = false;
            private int position;
            private int subPosition;

            // done writes coverage only when subPosition is -1, so coverage for any other
            // sub-position never reaches the coverage array.
            public void init(final int position, int subPosition, int maxInsert, byte mainSymbol)
            {
                this.mainSymbol = mainSymbol;
                this.position = position;
                this.subPosition = subPosition;
                Arrays.fill(matchSymbolCounts, 0);
                coverage = 0;
                overlappingInDisagreement = false;
                nonSpecificMatchEncountered = false;
                previouslySeen = NO_PREVIOUSLY_SEEN;
            }

                public void handleMatch(PositionInfo info, int round)
                {
                    handleMatchOrDelete(info);
                }

                public void handleDelete(PositionInfo info, int round)
                {
                    handleMatchOrDelete(info);
                }

                // Matches and deletions share one path, so a deletion adds to coverage, symbol
                // counts and read-position counts with whatever forward symbol the info reports.
                private void handleMatchOrDelete(PositionInfo info)
                {
                    byte forwardSymbol = info.getForwardSymbol();

                    // A start before this position marks offset position - start; an end after it
                    // marks the next offset, so two reads ending at either side of one boundary
                    // set a single bit.
                    if (isUnalignedEndBeforePosition()) {
                        unalignedEnd.set(position - start);
                    }
                    if (isUnalignedEndAfterPosition()) {
                        unalignedEnd.set(position - start + 1);
                    }

                    addMatchSymbol(forwardSymbol);

					// Qualities are recorded only when both the symbol and the quality are present
					// and both symbols are below 4; for example, main 1 with forward 1 at quality
					// 30 adds 30 to the match distribution.
					if(forwardSymbol != -1 && info.getQuality() != -1)
					{

						if(forwardSymbol < 4 && mainSymbol < 4)
						{
							if(forwardSymbol == mainSymbol)
								data.qualitiesForMatchesDistribution.add(info.getQuality());
							else
								data.qualitiesForMismatchesDistribution.add(info.getQuality());
						}
					}

					// Unlike the quality step, this check has no symbol filter: every observation
					// compares the forward symbol directly with the main symbol, including -1.
					int segmentPosition = info.getSegmentPosition();
					if (forwardSymbol == mainSymbol)
					{
						data.matchAtReadPositionCounts.add(segmentPosition);
					}
					else
					{
						data.mismatchAtReadPositionCounts.add(segmentPosition);
					}

                    checkOverlap(info);
                    nonSpecificMatchEncountered |= info.isFromNonSpecificMatch();
                }

                // Flags the position when two alignments at it report different symbols; for
                // example, symbols 0, 0, 2 set the flag on the third read.
                private void checkOverlap(PositionInfo info)
                {
                    byte forwardSymbol = info.getForwardSymbol();

                    if (previouslySeen == NO_PREVIOUSLY_SEEN)
                        previouslySeen = forwardSymbol;
                    else if (forwardSymbol != previouslySeen)
                        overlappingInDisagreement = true;

                    // The last alignment at the position clears the remembered symbol, so the next
                    // position starts its comparison fresh.
                    if (info.getRemainingAlignmentsAtPosition() == 1)
                    {
                        previouslySeen = NO_PREVIOUSLY_SEEN;
                    }
                }

                // Symbols 4 and above raise coverage without landing in any count slot, so
                // coverage can exceed the sum of the slots.
                private void addMatchSymbol(byte forwardSymbol)
                {
                    if (forwardSymbol < 4)
                        matchSymbolCounts[forwardSymbol + 1]++;
                    coverage++;
                }

                // Runs once per position after all its alignments have been handled.
                public void done(int round)
                {
                    // Positions whose reference symbol is above 3 are skipped entirely: no
                    // coverage is written and the overlap and non-specific flags are not counted.
                    if (mainSymbol > 3)
                        return;

                    if (coverage > 0)
                    {
                        data.coveredPositionCount += 1;
                        // For each symbol seen, the position's coverage is added with that
                        // symbol's count; for example, coverage 5 with three reads of symbol 0 and
                        // two of symbol 2 adds 5 with count 3 under (main, 0) and 5 with count 2
                        // under (main, 2).
                        for (byte symbol = -1; symbol < 4; symbol++)
                        {
                            int symbolCount = matchSymbolCounts[symbol + 1];
                            if (symbolCount > 0)
                            {
                                data.distributions.getCoverageDistribution(mainSymbol, symbol).add(coverage, symbolCount);
                                addToAlignmentCounts(mainSymbol, symbol, symbolCount);
                            }
                        }
                    }

                    // Only sub-position -1 writes coverage, so each position is written once even
                    // when extra sub-positions are handled.
                    if (subPosition == -1)
                    {
                        coverageSession.add(position - start, coverage);
                    }
                    if (overlappingInDisagreement)
                    {
                        data.overlappingDisagreeingPositionCount += 1;
                        overlappingInDisagreement = false;
                    }
                    if (nonSpecificMatchEncountered)
                    {
                        data.nonSpecificMatchesPositionsCount += 1;
                        nonSpecificMatchEncountered = false;
                    }
                }
            };

    }

    private void addToAlignmentCounts(byte mainSymbol, byte matchSymbol, int addend)
    {
        data.nucleotideMapping.add(mainSymbol, matchSymbol, addend);
    }

    /**
     * Both residue masks cover the full match length, so index i in each refers to the same
     * alignment column.
     */
    private void countInsertionsAndDeletions(BasicLocalAlignment alignment)
    {
        int n = alignment.getMatchLength();
        boolean[] mainRes = alignment.getMainResidues(0, n);
        boolean[] matchRes = alignment.getMatchResidues(0, n);
        countInsertions(mainRes, matchRes);
        countDeletions(mainRes, matchRes);
    }

    public void basicAlignmentStart(AlignmentInfo info, int round)
    {
    }

    public void basicAlignmentEnd(AlignmentInfo info, int round)
    {
    }

    /**
     * Counts indels and read-level statistics once per alignment, when the alignment starts.
     */
    public void scatteredAlignmentStart(AlignmentInfo info, int round)
    {
        // Count insertions and deletions

        ScatteredLocalAlignment match = info.getScatteredLocalAlignment();

        boolean abstractMatchListIteratorIsInWrappedMode = isWrapped();
        int mainEndPosition = match.getMainEndPosition();
        // The alignment counts as wrapped when its main end is past the region end or at or before
        // the region start; for example, with start 100, end 200 and main end 250 it is wrapped.
        boolean matchIsWrapped = end < mainEndPosition || mainEndPosition <= start;

        // Only the pass whose wrapped mode matches the alignment's state counts it; the other pass
        // returns here.
        final boolean modesDoNotMatch = matchIsWrapped && !abstractMatchListIteratorIsInWrappedMode || !matchIsWrapped && abstractMatchListIteratorIsInWrappedMode;
        if (modesDoNotMatch)
            return;

        // Indels are counted per child, so gaps between children are never counted as indels.
        for (int i = 0; i < match.getChildLocalAlignmentCount(); i++)
        {
            BasicLocalAlignment currentChild = match.getChildLocalAlignment(i);
            countInsertionsAndDeletions(currentChild);
        }

        final BasicSequence bs = match.getBasicSequence();
        final boolean paired = match instanceof PairedEndLocalAlignment;
        if (paired)
            makeObservationsOnPairedRead(match, bs);
        else
            makeObservationsOnSingleRead(match, bs);
    }

    /**
     * Slots 0 and 1 hold the left mate's unaligned start and end; slots 2 and 3 hold the right
     * mate's, whose coordinates follow the left read.
     */
    private void makeObservationsOnPairedRead(ScatteredLocalAlignment match, final BasicSequence bs)
    {
        int[] unalignedEndLengths = new int[4];
        final PairedEndLocalAlignment pela = (PairedEndLocalAlignment)match;
        final int leftReadLength = pela.getLeftSequenceLength();
        final int rightReadLength = pela.getRightSequenceLength();
        final int multiMatchCount = match.getMultiMatchCount();

		// Each pair adds two read lengths and the same multi-match count twice, once per mate.
		data.containsPairedData = true;
		data.readLengths.add(leftReadLength);
        data.readLengths.add(rightReadLength);
        if (1 < multiMatchCount)
		{
			data.nonSpecificReadLengths.add(leftReadLength);
			data.nonSpecificReadLengths.add(rightReadLength);
		}
		data.multiMatchCounts.add(multiMatchCount);
		data.multiMatchCounts.add(multiMatchCount);

        CompoundLocalAlignment leftLocalAlignment = pela.getLeftLocalAlignment();
        unalignedEndLengths[0] = leftLocalAlignment.getMatchStartPosition();
        unalignedEndLengths[1] = leftReadLength - leftLocalAlignment.getMatchEndPosition();
        if (leftLocalAlignment.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED))
            data.reverseReadCount++;
        else
            data.forwardReadCount++;

        CompoundLocalAlignment rightLocalAlignment = pela.getRightLocalAlignment();
        // The left read length is subtracted to turn the right mate's start into a read offset;
        // with left and right lengths of 100 and a right match start of 105, slot 2 is 5.
        unalignedEndLengths[2] = rightLocalAlignment.getMatchStartPosition() - leftReadLength;
        // With lengths 100 and 100 and a pair match end of 198, slot 3 is 2.
        unalignedEndLengths[3] = leftReadLength + rightReadLength - pela.getMatchEndPosition();
        if (rightLocalAlignment.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED))
            data.reverseReadCount++;
        else
            data.forwardReadCount++;

        // Each mate's mismatch count includes its indels, and any positive count marks that mate
        // as imperfect.
        int leftMutationCount = countMismatches(getMainResidueIterator(), bs, pela.getLeftLocalAlignment());
        data.mismatchCounts.add(leftMutationCount);
        if (0 < leftMutationCount)
            data.nonPerfectReadLengths.add(leftReadLength);

        int rightMutationCount = countMismatches(getMainResidueIterator(), bs, pela.getRightLocalAlignment());
        data.mismatchCounts.add(rightMutationCount);
        if (0 < rightMutationCount)
            data.nonPerfectReadLengths.add(rightReadLength);

        data.readsInPairsCount += 2;

        data.pairedDistances.add(pela.getMainSpanSize());
        // The case is the number of non-zero slots; for example, {0, 3, 0, 5} has two, so 3 and 5
        // go to the two-ends distribution, and a pair with no unaligned ends adds nothing.
        switch (4-ArrayTools.countOccurrences(unalignedEndLengths, 0))
        {
            case 1:
                addToFrequencyDistribution(data.oneUnalignedEndForPairedReadLengthDistribution, unalignedEndLengths);
                break;
            case 2:
                addToFrequencyDistribution(data.twoUnalignedEndsForPairedReadLengthDistribution, unalignedEndLengths);
                break;
            case 3:
                addToFrequencyDistribution(data.threeUnalignedEndsForPairedReadLengthDistribution, unalignedEndLengths);
                break;
            case 4:
                addToFrequencyDistribution(data.fourUnalignedEndsForPairedReadLengthDistribution, unalignedEndLengths);
                break;
        }

        // For the all-reads distributions each mate is treated as a separate read with two ends.
        addUnalignedEndsLengthsToDistributions(data.oneUnalignedEndForAllReadsLengthDistribution, data.twoUnalignedEndsForAllReadsLengthDistribution, unalignedEndLengths[0], unalignedEndLengths[1]);
        addUnalignedEndsLengthsToDistributions(data.oneUnalignedEndForAllReadsLengthDistribution, data.twoUnalignedEndsForAllReadsLengthDistribution, unalignedEndLengths[2], unalignedEndLengths[3]);
    }

    /**
     * Records the read's length, strand, multi-match count and mismatches, plus the mate
     * information carried in its paired-end annotation, if it has one.
     */
    private void makeObservationsOnSingleRead(final ScatteredLocalAlignment match, final BasicSequence bs)
    {
        final boolean isReversed = ReverseTools.isReversed(bs);
        final int readLength = bs.getLength();
        final int multiMatchCount = match.getMultiMatchCount();

        data.readLengths.add(readLength);
        data.multiMatchCounts.add(multiMatchCount);
        if (1 < multiMatchCount)
            data.nonSpecificReadLengths.add(readLength);
        
        if (isReversed)
            data.reverseReadCount++;
        else
            data.forwardReadCount++;

        // Indels are added to aligned mismatches, so a read with one insertion and two mismatches
        // counts 3.
        final int mutationCount = match.getIndelCount() + match.getAlignedMismatchCount(getMainResidueIterator());
        data.mismatchCounts.add(mutationCount);
        if (0 < mutationCount)
            data.nonPerfectReadLengths.add(readLength);

        // A present annotation marks the data as paired; a null annotation, a negative reference
        // number and any other reference number each go to a different broken-read counter.
        if (bs.hasAnnotation("assembly_paired_end_info"))
        {
            data.containsPairedData = true;
            final PairedEndAnnotation peInfo = (PairedEndAnnotation) bs.getAnnotation("assembly_paired_end_info");
            if (peInfo == null)
                data.brokenReadsWithMateMappedToNoneCount++;
            else if (peInfo.getReferenceNr() < 0)
            {
                data.brokenReadsWithMateMappedToSameCount++;
                // The distance is recorded only from the mate that is not left and only when side
                // and mate end are known, so each broken pair adds at most one distance.
                if (PairedEndInfoTools.knowsIsLeft(peInfo) && PairedEndInfoTools.knowsMainEnd(peInfo))
                {
                    if (!peInfo.isLeft())
                    {
                        final int readGroupIndex = match.getReadGroupIndex();
                        final PairedSequenceListTools.ReadOrientation sequencedOrientation;
                        // Read group index 0 uses the default orientation; any other index n is
                        // looked up at list position n - 1.
                        if (readGroupIndex == 0)
                            sequencedOrientation = PairedSequenceListTools.ReadOrientation.DEFAULT;
                        else
                        {
                            final ReadGroup readGroup = (ReadGroup) matchList.getReadGroups().get(readGroupIndex - 1);  // Readgroup 0 is a dummy for non-read group reads
                            sequencedOrientation = readGroup.getReadOrientation();
                        }

                        final boolean firstReversed = isReversed;
                        final boolean secondReversed = peInfo.getReversed();

                        final PairedSequenceListTools.ReadOrientation mappedOrientation;
                        // Flags are passed in read order when this read starts at or before its
                        // mate; otherwise both flags are negated before the orientation is looked
                        // up.
                        if (match.getMainStartPosition() <= peInfo.getMainStart())
                            mappedOrientation = PairedSequenceListTools.ReadOrientation.valueOf(firstReversed, secondReversed);
                        else
                            mappedOrientation = PairedSequenceListTools.ReadOrientation.valueOf(!firstReversed, !secondReversed);

                        // The distance spans both mates; for example, a read at 1000 to 1100 with
                        // its mate at 1300 to 1400 gives 1400 - 1000 = 400.
                        final int minStart = Math.min(match.getMainStartPosition(), peInfo.getMainStart());
                        final int maxEnd = Math.max(match.getMainEndPosition(), peInfo.getMainEnd());
                        final int distance = maxEnd - minStart;
                        // Orientations are compared by reference, which is sound for enum
                        // constants.
                        if (mappedOrientation == sequencedOrientation)
                            data.brokenPairWithCorrectOrientationDistances.add(distance);
                        else
                            data.brokenPairWithIncorrectOrientationDistances.add(distance);
                    }
                }

            }
            else
            {
                data.brokenReadsWithMateMappedToOtherCount++;
            }
        }

        // Unaligned lengths are the clipped read offsets before the match start and after the
        // match end.
        final int firstUnalignedEndLength = match.getMatchStartPosition();
        final int lastUnalignedEndLength = readLength - match.getMatchEndPosition();
        addUnalignedEndsLengthsToDistributions(data.oneUnalignedEndForSingleReadLengthDistribution, data.twoUnalignedEndsForSingleReadLengthDistribution, firstUnalignedEndLength, lastUnalignedEndLength);
        addUnalignedEndsLengthsToDistributions(data.oneUnalignedEndForAllReadsLengthDistribution, data.twoUnalignedEndsForAllReadsLengthDistribution, firstUnalignedEndLength, lastUnalignedEndLength);
    }

    /**
     * Both zero adds nothing; one zero adds the other length to the one-end distribution; for
     * example, (0, 7) adds 7, while (4, 7) adds both 4 and 7 to the two-ends distribution.
     */
    private void addUnalignedEndsLengthsToDistributions(FrequencyDistribution oneUnalignedEndLengthDistribution, FrequencyDistribution twoUnalignedEndsLengthDistribution, int firstUnalignedEndLength, int lastUnalignedEndLength)
    {
        if ((firstUnalignedEndLength != 0) || (lastUnalignedEndLength != 0))
        {
            if (firstUnalignedEndLength==0)
                oneUnalignedEndLengthDistribution.add(lastUnalignedEndLength);
            else if (lastUnalignedEndLength==0)
                oneUnalignedEndLengthDistribution.add(firstUnalignedEndLength);
            else
            {
                twoUnalignedEndsLengthDistribution.add(firstUnalignedEndLength);
                twoUnalignedEndsLengthDistribution.add(lastUnalignedEndLength);
            }
        }
    }

    /**
     * Only positive lengths are added, so zero slots are skipped.
     */
    private void addToFrequencyDistribution(FrequencyDistribution unalignedEndLengthDistribution, int[] unalignedEndLengths)
    {
        for (int length : unalignedEndLengths)
        {
            if (length>0)
                unalignedEndLengthDistribution.add(length);
        }
    }

    /**
     * An insertion run grows on columns where only the match has a residue and closes on the next
     * main residue; for example, main T,F,F,T with match T,T,T,T gives one insertion of length 2.
     */
    private void countInsertions(boolean[] mainRes, boolean[] matchRes)
    {
        int insertionLength = 0;
        for (int i = 0; i < mainRes.length; i++)
        {
            if (mainRes[i])
            {
                if (insertionLength > 0)
                {
                    data.insertionLengthDistribution.add(insertionLength);
                    insertionLength = 0;
                }
            }
            else if (matchRes[i])
            {
                insertionLength++;
            }
        }
        // A run still open at the end of the alignment is recorded here.
        if (insertionLength > 0)
        {
            data.insertionLengthDistribution.add(insertionLength);
        }
    }

    /**
     * A deletion run grows on columns where only the main side has a residue, and any other column
     * closes it; for example, main T,T,T,F with match T,F,F,F closes a run of 2 at index 3.
     */
    private void countDeletions(boolean[] mainRes, boolean[] matchRes)
    {
        int deletionLength = 0;
        for (int i = 0; i < mainRes.length; i++)
        {
            if (mainRes[i] && !matchRes[i])
            {
                deletionLength++;
            }
            else
            {
                if (deletionLength > 0)
                {
                    data.deletionLengthDistribution.add(deletionLength);
                    deletionLength = 0;
                }
            }
        }
        // A run still open at the end of the alignment is recorded here.
        if (deletionLength > 0)
        {
            data.deletionLengthDistribution.add(deletionLength);
            deletionLength = 0;
        }
    }

    /**
     * Every getter returns the current region's own fields, so results change as iteration
     * continues and belong to the most recent iterate call.
     */
    public long getCoveredPositionCount()
    {
        return data.coveredPositionCount;
    }

    public FrequencyDistribution getMatchQualityDistribution()
    {
        return data.qualitiesForMatchesDistribution;
    }

    public FrequencyDistribution getMismatchQualityDistribution()
    {
        return data.qualitiesForMismatchesDistribution;
    }

    public long getOverlappingDisagreeingPositionsCount()
    {
        return data.overlappingDisagreeingPositionCount;
    }

    public FrequencyDistribution getMismatchAtReadPositionDistribution()
    {
        return data.mismatchAtReadPositionCounts;
    }

    public FrequencyDistribution getMatchAtReadPositionDistribution()
    {
        return data.matchAtReadPositionCounts;
    }

    public FrequencyDistribution getInsertionLengthDistribution()
    {
        return data.insertionLengthDistribution;
    }

    public FrequencyDistribution getDeletionLengthDistribution()
    {
        return data.deletionLengthDistribution;
    }

    public FrequencyDistribution getOneUnalignedEndForAllReadsLengthCount()
    {
        return data.oneUnalignedEndForAllReadsLengthDistribution;
    }

    public FrequencyDistribution getTwoUnalignedEndsForAllReadsLengthCount()
    {
        return data.twoUnalignedEndsForAllReadsLengthDistribution;
    }

    public FrequencyDistribution getOneUnalignedEndForSingleReadLengthCount()
    {
        return data.oneUnalignedEndForSingleReadLengthDistribution;
    }

    public FrequencyDistribution getTwoUnalignedEndsForSingleReadLengthCount()
    {
        return data.twoUnalignedEndsForSingleReadLengthDistribution;
    }

    public FrequencyDistribution getOneUnalignedEndForPairedReadLengthCount()
    {
        return data.oneUnalignedEndForPairedReadLengthDistribution;
    }

    public FrequencyDistribution getTwoUnalignedEndsForPairedReadLengthCount()
    {
        return data.twoUnalignedEndsForPairedReadLengthDistribution;
    }

    public FrequencyDistribution getThreeUnalignedEndsForPairedReadLengthCount()
    {
        return data.threeUnalignedEndsForPairedReadLengthDistribution;
    }

    public FrequencyDistribution getFourUnalignedEndsForPairedReadLengthCount()
    {
        return data.fourUnalignedEndsForPairedReadLengthDistribution;
    }

    public NucleotideMapping getNucleotideMapping()
    {
        return data.nucleotideMapping;
    }

    public FrequencyDistribution getBrokenPairWithCorrectOrientationDistances()
    {
        return data.brokenPairWithCorrectOrientationDistances;
    }

    public FrequencyDistribution getBrokenPairWithIncorrectOrientationDistances()
    {
        return data.brokenPairWithIncorrectOrientationDistances;
    }

    /**
     * Counts the distinct offsets marked during the region; it must be called before getResult
     * sets the bit set to null.
     */
    public long getUnalignedEndPositionsCount()
    {
        return unalignedEnd.cardinality();

    }
    public long getNonSpecificPositionsCount()
    {
        return data.nonSpecificMatchesPositionsCount;
    }
    public long getForwardReadCount()
    {
        return data.forwardReadCount;
    }
    public long getReverseReadCount()
    {
        return data.reverseReadCount;
    }

    /**
     * Pairs one region's data with the shared accumulator; the merge happens only when allDone is
     * called.
     */
    private static class ReadSummarizerResult implements IteratorResult
    {
        private ReadMappingSummarizerData dataResult;
        private ReadMappingSummarizerData fullData;

        public ReadSummarizerResult(ReadMappingSummarizerData fullData, ReadMappingSummarizerData dataResult)
        {
            this.fullData = fullData;
            this.dataResult = dataResult;
        }

        public void allDone()
        {
            fullData.combine(dataResult);
        }
    }

    /**
     * The session must be closed and the unaligned-end count copied into data before the bit set
     * is set to null, because the count is read from the bit set.
     */
    public IteratorResult getResult()
    {
        coverageSession.close();
        this.data.unalignedEndPositionsCount = getUnalignedEndPositionsCount();
        unalignedEnd = null;
        return new ReadSummarizerResult(fullData, data);
    }
    
    /**
     * Uses the same sum as single reads, indels plus aligned mismatches, but for one mate's
     * compound alignment only.
     */
    private int countMismatches(BulkByteIterator mainResidues, BasicSequence bs, CompoundLocalAlignment cla)
    {
        return BasicLocalAlignmentImplTools.getIndelCount(cla) + BasicLocalAlignmentImplTools.getAlignedMismatchCount(cla, bs, mainResidues);
    }
}
