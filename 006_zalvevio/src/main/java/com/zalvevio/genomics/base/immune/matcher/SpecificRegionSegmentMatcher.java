/*
 * Aligns the stretch of each read that lies between its already found V and J segments against
 * every reference segment of one type on the clonotype's chain, and records the best match for
 * each read. The input is split into even chunks that run in a ParallelExecutor, and each work
 * item merges its results into the shared clonotype builders under a lock. Only reads present in
 * the map of clonotypes with V and J are aligned, and that clonotype's match type picks the mate
 * and its orientation. It returns the indexes of reads whose match the builders accepted.
 */
package com.zalvevio.genomics.base.immune.matcher;

import com.zalvevio.api.base.algorithm.AlgoException;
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
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentRegion;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.genomics.base.immune.TemporaryReadAnnotator;
import com.zalvevio.genomics.base.immune.clonotype.AbstractClonotypeEntryBuilders;
import com.zalvevio.genomics.base.immune.clonotype.AbstractClonotypeEntryBuilders.ProcessedRead;
import com.zalvevio.genomics.base.immune.clonotype.ClonotypeEntryBuilder;
import com.zalvevio.genomics.base.immune.clonotype.Match.MatchType;
import com.zalvevio.genomics.base.immune.clonotype.alignment.BandedPairwiseAlignment;
import com.zalvevio.genomics.base.immune.references.ImmuneReferencesImpl;
import com.zalvevio.genomics.base.immune.references.ReferenceSegmentImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.collections.api.map.primitive.LongObjectMap;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.impl.factory.primitive.LongSets;

// TODO: This needs better name

/**
 * The reads must already be looked up for V and J segment for this to work
 */
public class SpecificRegionSegmentMatcher {
    private final ImmuneReferencesImpl references;
    private final SegmentType segmentType;
    private final ImmuneRepertoireParameters parameters;
    /**
     * Read once from the parameters and used as the thread count for every executeInParallel call.
     */
    private int threadCount;

    public SpecificRegionSegmentMatcher(ImmuneRepertoireParameters parameters, ImmuneReferencesImpl references, SegmentType segmentType) {
        this.references = references;
        this.segmentType = segmentType;
        this.parameters = parameters;
        threadCount = parameters.getThreadCount();
    }

    /**
     * This is a wrapper to process and save results
     */
    public LongSet matchSegments(NucleotideSequenceList input,
            LongObjectMap<ClonotypeEntryBuilder> clonotypesWithVAndJ,
            AbstractClonotypeEntryBuilders<?> clonotypeEntryBuilders,
            Activity activity) throws InterruptedException, ImmuneRepertoireException {
        // TODO: Do we get here in some sensible large(ish) if none found
        if (clonotypesWithVAndJ == null) {
            // A null map is rejected, while an empty map still runs the thread pool and simply
            // matches nothing.
            throw new IllegalArgumentException("This call needs a non null list of reads that have V and J identified");
        }
        // Shared by all work items, changed only inside the synchronized merge method, and
        // returned after executeInParallel returns.
        MutableLongSet matchedIndexes = LongSets.mutable.empty();
        // With no reference segments of this type, the empty set is returned without reading the
        // input.
        if (references.getSegmentsByType(segmentType).isEmpty()) {
            return matchedIndexes;
        }

        final boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(input);
        final IoList<BasicSequence> inputList = input.asIoListofBasicSequences();

        final int blockSize = input.getBlockSize();
        // Rounded up to even so paired mates stay in the same chunk; for example, a block size of
        // 7 becomes 8.
        final int chunkSize = blockSize % 2 == 0 ? blockSize : blockSize + 1;

        final int numberOfReads = inputList.size();
        // Example: 20 reads with a chunk size of 8 gives 3 work items covering 8, 8 and 4 reads.
        int workItems = (int) Math.ceil(numberOfReads / (double) chunkSize);
        ParallelExecutor threadPool = new ParallelExecutor(workItems, activity) {
            // Start offset of the next chunk, advanced by each createNextWorkItem call so the
            // chunks follow one another without overlap.
            int processed = 0;

            @Override
            protected WorkItem createNextWorkItem() {
                int jobSize = Math.min(chunkSize, numberOfReads - processed);
                Activity childActivity = activity.getChildActivity((double) jobSize / numberOfReads);
                final MovableObjectIterator<BasicSequence> chunk = inputList.movableIterator(processed);
                processed += jobSize;
                return new WorkItem() {
                    @Override
                    protected void doWork() throws AlgoException, InterruptedException {
                        List<ProcessedRead> processedReads = processReads(chunk,
                                jobSize,
                                clonotypesWithVAndJ,
                                isPaired,
                                childActivity);
                        // Merging also fills matchedIndexes, and both are guarded by the same lock
                        // on this matcher.
                        addProcessedReadsToClonotypeBuilders(processedReads, clonotypeEntryBuilders, matchedIndexes);
                    }

                    @Override
                    protected void flushResults() throws AlgoException, InterruptedException {
                    }
                };
            }
        };
        try {
            threadPool.executeInParallel("PairwiseAlignmentSegmentMatching-", threadCount);
            return matchedIndexes;
        } catch (AlgoException e) {
            // The executor's AlgoException is rethrown as the method's declared exception type,
            // with the original kept as its cause.
            throw new ImmuneRepertoireException(e.getMessage(), e);
        }
    }

    /**
     * Walks exactly chunkSize reads, pairing consecutive reads when the input is paired, and
     * aligns only reads whose R1 index has a clonotype with V and J.
     */
    private List<ProcessedRead> processReads(MovableObjectIterator<BasicSequence> chunk,
            int chunkSize,
            LongObjectMap<ClonotypeEntryBuilder> clonotypesWithVAndJ,
            boolean isPaired,
            Activity activity) throws InterruptedException {
        List<ProcessedRead> processedReads = new ArrayList<>();
        int numberOfReadsProcessed = 0;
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
            Long readIdx = TemporaryReadAnnotator.getTemporaryReadIndex(r1);
            // Reads without such a clonotype are skipped before any symbols are built.
            ClonotypeEntryBuilder clonotype = clonotypesWithVAndJ.get(readIdx);
            if (clonotype == null) {
                continue;
            }
            // The clonotype's stored match type is reused, so the read and orientation match those
            // used when V and J were found. The region positions below index into these symbols.
            MatchType matchType = clonotype.getMatchType();

            // TODO: Symbols should not be converted here, but rather when redundant reads in ClonotypeEntryBuilders are
            // removed - to avoid unnecessary conversion
            BasicSequence read = matchType.getRead(r1, r2);
            boolean reverse = matchType.isReversed();
            byte[] readSymbols = AlignmentResult.getSymbols(read, reverse);

            processRead(readSymbols, matchType, readIdx, clonotype, processedReads);

            // Skipped reads never reach this check, so progress and stop requests are checked only
            // after reads that were aligned.
            if (numberOfReadsProcessed % 1000 == 0) {
                activity.setProgress(numberOfReadsProcessed, chunkSize);
                activity.checkStop();
            }

        }
        return processedReads;
    }

    /**
     * Aligns only the V-to-J region of the read. Returns whether any reference passed, a value
     * processReads ignores.
     */
    private boolean processRead(byte[] readSymbols, MatchType matchType, long readIdx, ClonotypeEntryBuilder clonotype,
            List<ProcessedRead> processedReads) {
        AlignmentRegion regionBetweenVAndJ = clonotype.getRegionBetweenVAndJ();
        // Example: region start 120 and end 135 give a length of 15.
        int lengthOfRegionToAlign = regionBetweenVAndJ.getEnd() - regionBetweenVAndJ.getStart();

        // An empty region means V and J touch, so nothing is aligned and no match is recorded.
        if (lengthOfRegionToAlign == 0) {
            return false;
        }
        // Only the region is copied, and its start offset is passed separately to
        // AlignmentResult.of below.
        byte[] symbols = Arrays.copyOfRange(readSymbols, regionBetweenVAndJ.getStart(), regionBetweenVAndJ.getEnd());
        Chain chain = clonotype.getChain();
        // Candidates are limited to the chain already assigned to the clonotype.
        Collection<ReferenceSegmentImpl> referenceSegments = references.getSegmentsByTypeAndChain(segmentType, chain);
        Collection<ProcessedRead> matches = new ArrayList<>();
        for (ReferenceSegmentImpl refSeg : referenceSegments) {
            // A region shorter than this fraction of the reference is skipped. Example: a 20-base
            // reference with a fraction of 0.5 needs at least 10 bases, so a region of 8 is
            // skipped.
            double minLength = refSeg.getLength() * parameters.getLengthFraction(segmentType);
            if (lengthOfRegionToAlign < minLength) {
                continue;
            }

            // One LOCAL_GAP_SAME_AS_MISMATCH alignment per reference, with no other alignment type
            // tried when it fails.
            AlignmentResult result = AlignmentResult.of(regionBetweenVAndJ.getStart(),
                    symbols,
                    refSeg,
                    matchType,
                    BandedPairwiseAlignment.PairwiseAlignmentType.LOCAL_GAP_SAME_AS_MISMATCH,
                    parameters,
                    segmentType);
            if (!result.isGood()) {
                continue;
            }

            ProcessedRead processedRead = new ProcessedRead(readIdx, result.getAlignment(), refSeg);
            matches.add(processedRead);
        }

        // An empty matches list is allowed here, and the return value only reports whether any
        // reference passed.
        AlignmentResult.addBestToProcessedReads(matches, processedReads);
        return !matches.isEmpty();
    }

    private synchronized void addProcessedReadsToClonotypeBuilders(List<ProcessedRead> processedReads,
            AbstractClonotypeEntryBuilders<?> clonotypeEntryBuilders, MutableLongSet matchedIndexes) {
        for (ProcessedRead processedRead : processedReads) {
            // A read index is recorded only when the builders accept the match; the set keeps each
            // index once.
            boolean added = clonotypeEntryBuilders.addMatch(processedRead, segmentType);
            if (added) {
                matchedIndexes.add(processedRead.getReadIdx());
            }
        }
    }
}
