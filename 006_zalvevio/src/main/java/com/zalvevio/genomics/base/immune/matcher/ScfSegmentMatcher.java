/*
 * Matches reads to J reference segments by finding segment core fragments (SCFs) in each read with
 * an error-bounded string search, then aligning every reference segment that contains a found SCF
 * around the offset that the hit implies. matchSegments cuts the input into even-sized chunks and
 * runs processReads on each chunk in a ParallelExecutor. Each work item then passes its chosen
 * ProcessedReads to the shared clonotype builders through a synchronized method. Only reads that
 * already have match types in the MatchedReadsIdx are aligned, and the chosen match type decides
 * which mate is used and the orientation of its symbols. Constructing the matcher with any segment
 * type but J throws.
 */
package com.zalvevio.genomics.base.immune.matcher;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireException;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireParameters;
import com.zalvevio.api.genomics.base.immune.MbvaStringMatching;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.genomics.base.immune.TemporaryReadAnnotator;
import com.zalvevio.genomics.base.immune.clonotype.AbstractClonotypeEntryBuilders;
import com.zalvevio.genomics.base.immune.clonotype.AbstractClonotypeEntryBuilders.ProcessedRead;
import com.zalvevio.genomics.base.immune.clonotype.Match.MatchType;
import com.zalvevio.genomics.base.immune.clonotype.Match.MatchedReadsIdx;
import com.zalvevio.genomics.base.immune.clonotype.alignment.BandedPairwiseAlignment;
import com.zalvevio.genomics.base.immune.references.ImmuneReferencesImpl;
import com.zalvevio.genomics.base.immune.references.ReferenceSegmentImpl;
import com.zalvevio.genomics.base.immune.references.SCFSet;
import com.zalvevio.genomics.base.immune.references.SegmentCoreFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ScfSegmentMatcher {
    private final SegmentType segmentType;
    private final SCFSet segmentScfSet;
    private final ImmuneRepertoireParameters parameters;
    /**
     * Error budget for every SCF search, fixed at construction; getMaxScfErrors only yields a
     * value for J.
     */
    private final int maxScfErrors;
    /**
     * Read once from the parameters and used as the thread count for every executeInParallel call.
     */
    private int threadCount;

    public ScfSegmentMatcher(ImmuneRepertoireParameters parameters, ImmuneReferencesImpl references, SegmentType segmentType) {
        segmentScfSet = references.getSCFSet(segmentType);
        this.segmentType = segmentType;
        this.parameters = parameters;
        // For D, V or C this throws, so the constructor fails after the SCF set has already been
        // looked up.
        maxScfErrors = getMaxScfErrors(parameters, segmentType);
        threadCount = parameters.getThreadCount();
    }

    private int getMaxScfErrors(ImmuneRepertoireParameters parameters, SegmentType segmentType) {
        switch (segmentType) {
            case J:
                return parameters.getMaxScfErrors();
            case D:
            case V:
            case C:
                throw new IllegalArgumentException("Unexpected segment type " + segmentType);
            default:
                throw new IllegalArgumentException("Unrecognized segment type " + segmentType);
        }
    }

    /**
     * This is a wrapper to process and save results
     */
    public void matchSegments(NucleotideSequenceList input,
            MatchedReadsIdx readIdxWithMatch,
            AbstractClonotypeEntryBuilders<?> clonotypeEntryBuilders,
            Activity activity) throws InterruptedException, ImmuneRepertoireException {
        // With no SCFs to search for, or no reads carrying a prior match, the method returns
        // before any input is read or any thread pool is built.
        if (segmentScfSet.getScfs().isEmpty() || readIdxWithMatch.isEmpty()) {
            return;
        }

        final boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(input);
        final IoList<BasicSequence> inputList = input.asIoListofBasicSequences();

        final int blockSize = input.getBlockSize();
        // processReads takes two reads per step for paired input, so an even chunk size keeps
        // every R1/R2 pair inside one work item; for example, a block size of 5 becomes a chunk of
        // 6.
        final int chunkSize = blockSize % 2 == 0 ? blockSize : blockSize + 1;

        final int numberOfReads = inputList.size();
        // Example: 13 reads with a chunk size of 6 gives ceil(2.17) = 3 work items covering 6, 6
        // and 1 reads.
        int workItems = (int) Math.ceil(numberOfReads / (double) chunkSize);
        ParallelExecutor threadPool = new ParallelExecutor(workItems, activity) {
            // Start offset of the next chunk. Each createNextWorkItem call reads it and then
            // advances it, so the chunks follow one another through the input without overlap.
            int processed = 0;

            @Override
            protected WorkItem createNextWorkItem() {
                int jobSize = Math.min(chunkSize, numberOfReads - processed);
                // Each chunk's child activity is weighted by its share of all reads, e.g. 6 of 13
                // reads gives about 0.46.
                Activity childActivity = activity.getChildActivity((double) jobSize / numberOfReads);
                final MovableObjectIterator<BasicSequence> chunk = inputList.movableIterator(processed);
                processed += jobSize;
                return new WorkItem() {
                    @Override
                    protected void doWork() throws AlgoException, InterruptedException {
                        List<ProcessedRead> processedReads = processReads(chunk,
                                jobSize,
                                readIdxWithMatch,
                                isPaired,
                                childActivity);
                        // Work items run on several threads but share clonotypeEntryBuilders, so
                        // merging goes through the synchronized method instead of calling addMatch
                        // directly.
                        addProcessedReadsToClonotypeBuilders(processedReads, clonotypeEntryBuilders);
                    }

                    @Override
                    protected void flushResults() throws AlgoException, InterruptedException {
                    }
                };
            }
        };
        try {
            threadPool.executeInParallel("PairwiseAlignmentSegmentMatching-", threadCount);
        } catch (AlgoException e) {
            // The executor's AlgoException is rethrown as the method's declared exception type,
            // with the original kept as its cause.
            throw new ImmuneRepertoireException(e.getMessage(), e);
        }
    }

    /**
     * Consumes exactly chunkSize reads from the iterator, treating each two consecutive reads as
     * R1 and R2 when the input is paired. It returns the best alignments found for the reads that
     * pass the match-type checks.
     */
    private List<ProcessedRead> processReads(MovableObjectIterator<BasicSequence> chunk,
            int chunkSize,
            MatchedReadsIdx readIdxWithMatch,
            boolean isPaired,
            Activity activity) throws InterruptedException {
        List<ProcessedRead> processedReads = new ArrayList<>();
        int numberOfReadsProcessed = 0;
        // The counter counts reads, not pairs: a paired chunk of 6 reads loops 3 times and
        // advances the counter by 2 each time.
        while (numberOfReadsProcessed < chunkSize) {
            BasicSequence r1 = chunk.next();
            numberOfReadsProcessed++;
            final BasicSequence r2;
            if (isPaired) {
                r2 = chunk.next();
                numberOfReadsProcessed++;
            } else {
                r2 = null;
            }
            // The lookup uses the index annotated on R1, so in paired input R1's index stands for
            // the whole pair.
            Long readIdx = TemporaryReadAnnotator.getTemporaryReadIndex(r1);
            Set<MatchType> matchTypes = readIdxWithMatch.getMatchTypes(readIdx);
            if (matchTypes == null || matchTypes.isEmpty()) {
                continue;
            }
            // Reduce to match types covering just R1 or just R2; at most two of these are expected
            Set<MatchType> matchTypesWithJustR1OrR2 = matchTypes.stream()
                    .flatMap(matchType -> matchType.getMatchTypesWithJustR1OrR2().stream())
                    .collect(Collectors.toSet());
            final MatchType readMatchType;
            // With three or more single-read types this throws. With two types, the reversed one
            // is used, and the pair is skipped when both or neither are reversed. A single type is
            // used as is.
            if (matchTypesWithJustR1OrR2.size() > 2) {
                throw new IllegalStateException("Did not expect to have more than 2 match types");
            } else if (matchTypesWithJustR1OrR2.size() > 1) {
                Iterator<MatchType> it = matchTypesWithJustR1OrR2.iterator();
                final MatchType m1 = it.next();
                final MatchType m2 = it.next();
                final boolean m1Reversed = m1.isReversed();
                final boolean m2Reversed = m2.isReversed();
                if (m1Reversed == m2Reversed) {
                    // both are reverse or both not reversed - ignore pair
                    continue;
                } else if (m1Reversed) {
                    readMatchType = m1;
                } else if (m2Reversed) {
                    readMatchType = m2;
                } else {
                    // Cannot be reached: the two flags differ at this point, so one of the two
                    // branches above is always taken.
                    throw new IllegalStateException("Should not have arrived here");
                }
            } else {
                readMatchType = matchTypesWithJustR1OrR2.iterator().next();
            }
            // The chosen type must refer to one read only, because getRead picks a single sequence
            // to align.
            if (readMatchType.hasBothR1AndR2()) {
                throw new IllegalStateException("Cannot handle both reads from a pair");
            }

            // TODO: Symbols should not be converted here, but rather when redundant reads in ClonotypeEntryBuilders are
            // removed - to avoid unnecessary conversion
            boolean reverse = readMatchType.isReversed();
            BasicSequence read = readMatchType.getRead(r1, r2);
            byte[] readSymbols = AlignmentResult.getSymbols(read, reverse);

            processRead(readSymbols, readMatchType, readIdx, processedReads);

            // Iterations skipped by the continue statements above never reach this check, so
            // progress and stop requests are checked only after a read has been aligned.
            if (numberOfReadsProcessed % 1000 == 0) {
                activity.setProgress(numberOfReadsProcessed, chunkSize);
                activity.checkStop();
            }
        }
        return processedReads;
    }

    /**
     * Returns whether any segment matched; processReads ignores the value and relies only on the
     * list being appended to.
     */
    private boolean processRead(byte[] readSymbols, MatchType matchType, long readIdx, List<ProcessedRead> processedReads) {
        /*
        Collect all SCF matches in the read first, then align the reference segments of the candidates
         */
        List<SCFMatch> candidateJSegmentsSCFs = findCandidateSCFs(readSymbols);
        return addBestMatchingSegments(readSymbols, matchType, readIdx, candidateJSegmentsSCFs, processedReads);
    }

    /**
     * Every SCF is searched across the whole read with up to maxScfErrors errors. Each hit becomes
     * one candidate holding its end position in the read, so one SCF can give several candidates.
     */
    private List<SCFMatch> findCandidateSCFs(byte[] readSymbols) {
        List<SCFMatch> candidates = new ArrayList<>();
        for (SegmentCoreFragment scf : segmentScfSet.getScfs()) {
            MbvaStringMatching.Query query = scf.getQuery();
            Collection<MbvaStringMatching.Match> matches = MbvaStringMatching.findMatches(query, readSymbols, maxScfErrors);
            for (MbvaStringMatching.Match match : matches) {
                candidates.add(new SCFMatch(scf, match.getTargetEndPos()));
            }
        }
        return candidates;
    }

    /**
     * Every candidate is expanded to every reference segment holding its SCF and to every position
     * of the SCF in that segment, and one alignment attempt is made for each combination.
     */
    private boolean addBestMatchingSegments(byte[] readSymbols, MatchType matchType, long readIdx, List<SCFMatch> scfMatches, List<ProcessedRead> processedReads) {
        if (scfMatches.isEmpty()) {
            return false;
        }
        Collection<ProcessedRead> matches = new ArrayList<>();
        for (SCFMatch scfMatch : scfMatches) { // readEnd is the end position of the matching SCF in the read
            for (SCFSet.ReferenceSegmentAndBeginEndPositions refSegAndBeginEndPos : segmentScfSet.getForScf(scfMatch.scf)) {
                ReferenceSegmentImpl refSeg = refSegAndBeginEndPos.getReferenceSegment();
                List<DoubleInt> scfBeginEndPos = refSegAndBeginEndPos.getBeginAndEndPosition();
                for (DoubleInt beginEndPos : scfBeginEndPos) {
                    // Offset between read and reference taken from the SCF end. Example: readEnd
                    // 50 and n2 31 give diag 50 - 30 = 20.
                    int diag = scfMatch.readEnd - (beginEndPos.n2 - 1);
                    // Example: read length 100, readEnd 40 and SCF length 10 give min(40, 100 - 40
                    // + 10) = min(40, 70) = 40, so maxError is 4.
                    int end = Math.min(scfMatch.readEnd, readSymbols.length - scfMatch.readEnd + scfMatch.scf.getSequence().length());
                    // The cast truncates toward zero, so an end value below 10 allows no errors at
                    // all.
                    int maxError = (int) (0.1 * end); // TODO: could allow paramter to control it
                    boolean tryLocalAlignment;

                    AlignmentResult result = AlignmentResult.of(readSymbols, refSeg, matchType,
                            diag, maxError, BandedPairwiseAlignment.PairwiseAlignmentType.OVERLAP_RIGHT,
                            parameters, segmentType);
                    // Without an OVERLAP_RIGHT alignment at this offset, this occurrence is
                    // dropped and no other alignment type is tried.
                    if (result.getAlignment() == null) {
                        continue;
                    }
                    // LOCAL is tried only when the right-overlap result covers enough length and
                    // is almost accurate enough; the local result then replaces it outright.
                    tryLocalAlignment = !result.isTooSmallLengthFraction() && result.isAlmostAccurateEnough();
                    if (tryLocalAlignment) {
                        result = AlignmentResult.of(readSymbols, refSeg, matchType,
                                diag, maxError, BandedPairwiseAlignment.PairwiseAlignmentType.LOCAL,
                                parameters, segmentType);
                    }
                    if (result.getAlignment().getMainLength() == 0) {
                        throw new IllegalStateException("Unexpected empty alignment");
                    }

                    // The left overlap is tried whenever the current result, right-overlap or
                    // local, fails isGood, and its result replaces the current one.
                    if (!result.isGood()) {
                        // Fall back to an alignment overlapping to the left
                        result = AlignmentResult.of(readSymbols, refSeg, matchType,
                                diag, maxError, BandedPairwiseAlignment.PairwiseAlignmentType.OVERLAP_LEFT,
                                parameters, segmentType);
                    }
                    if (!result.isGood()) {
                        continue;
                    }
                    // Matches from all references are collected; the best alignment is selected below
                    ProcessedRead processedRead = new ProcessedRead(readIdx, result.getAlignment(), refSeg);
                    // The list can hold several entries for the same reference, one for each SCF
                    // hit and SCF position that aligned well.
                    matches.add(processedRead);
                }
            }
        }

        // matches may be empty here, and the return value only reports whether any candidate
        // passed.
        AlignmentResult.addBestToProcessedReads(matches, processedReads);
        return !matches.isEmpty();
    }

    /**
     * The lock is this matcher instance, so the work items of this matcher add one at a time;
     * other code using the same builders is not held back by this lock.
     */
    private synchronized void addProcessedReadsToClonotypeBuilders(List<ProcessedRead> processedReads,
            AbstractClonotypeEntryBuilders<?> clonotypeEntryBuilders) {
        for (ProcessedRead processedRead : processedReads) {
            clonotypeEntryBuilders.addMatch(processedRead, segmentType);
        }
    }

    /**
     * One SCF hit in a read: readEnd is the hit's end position in the read symbols and feeds the
     * offset and error-budget arithmetic.
     */
    private static class SCFMatch {
        private final SegmentCoreFragment scf;
        private final int readEnd;

        SCFMatch(SegmentCoreFragment scf, int readEnd) {
            this.scf = scf;
            this.readEnd = readEnd;
        }

        @Override
        public String toString() {
            return "[" + scf + ", " + readEnd + "]";
        }
    }
}
