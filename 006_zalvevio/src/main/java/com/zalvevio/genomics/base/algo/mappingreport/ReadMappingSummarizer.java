/*
 * Computes quality statistics for one reference within a read mapping. summarize first resets all
 * state, then hands the match list to a thread pool of iterators that share one per-position
 * coverage array and one ReadMappingSummarizerData accumulator. After every worker has finished, a
 * single pass over the coverage array and the reference residues builds the coverage-level
 * distribution, the lengths of uncovered runs, the covered-position count and coverage per
 * GC-content bin of 100 positions. The getters return the fields filled by the latest summarize
 * call. Because they hand out the internal distribution objects themselves, the next call to
 * summarize clears what earlier callers hold.
 */
package com.zalvevio.genomics.base.algo.mappingreport;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.genomics.base.algo.mappingreport.NucleotideMapping;
import com.zalvevio.api.genomics.base.algo.mappingreport.SingletonReadMappingSummary;
import com.zalvevio.api.genomics.base.algo.variation.iterator.AbstractMatchListIterator;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIterator;
import com.zalvevio.api.genomics.base.algo.variation.iterator.SingleMatchListIterator;
import com.zalvevio.api.genomics.base.algo.variation.iterator.ThreadedMatchListIterator;

import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Summarizes a single ReadMapping.
 */
public final class ReadMappingSummarizer implements SingletonReadMappingSummary
{
    /**
     * When calculating the coverage distribution, all positions with a coverage less than this
     * value are counted in a plain array first and added to the distribution at the end.
     */
    private static final int FAST_PATH_LOW_COVERAGE_THRESHOLD = 16;

    /** Number of reference positions per bin when relating coverage to GC content. */
    private static final int GC_CONTENT_BIN_SIZE = 100;
    /**
     * The default number of positions passed as the chunk size to ThreadedMatchListIterator.
     */
    private static final int DEFAULT_CHUNK_SIZE = 500000;

    private final int chunkSize;

    /**
     * Copied from the mapping at the start of summarize; it decides how consensusLength is set.
     */
    private boolean isDeNovo;
    /**
     * May be null after summarize: see the early return and the fallback at the end of summarize.
     */
    private Integer consensusLength;
    private int referenceLength;
    /**
     * Counts reference positions with coverage of at least 1; it never exceeds referenceLength.
     */
    private long coveredReferencePositionCount;
    /**
     * Counts G/C residues over the whole reference, set in both the early-return path and the full
     * path.
     */
    private long referenceGcContents;

    /**
     * Maps each coverage value to the number of reference positions that have it.
     */
    private final FrequencyDistribution coverageLevels;
    /**
     * Holds the length of each maximal run of consecutive zero-coverage positions, including a run
     * that reaches the reference end.
     */
    private final FrequencyDistribution zeroCoverageRegionLengths;
    /** One coverage distribution per GC percentage in the reference genome (GC percentages from 0% to 100%). */
    private final FrequencyDistribution[] coverageOfRegionsWithGcContentPercent;

    /**
     * Shared by all pooled iterators, which fill it during the threaded pass; it is cleared, not
     * replaced, between calls.
     */
    private ReadMappingSummarizerData data = new ReadMappingSummarizerData();

    /**
     * Descriptive metadata copied in summarize. It stays null if summarize was never called or if
     * the reference is not a Sequence.
     */
    private String containerId;
    private String containerName;
    private String mappingName;
    private String referenceName;
    private String referenceLatinName;
    private String referenceDescription;

    /** Creates a new ReadMappingSummarizer that uses the default chunk size. */
    public ReadMappingSummarizer() {
        // Delegates with DEFAULT_CHUNK_SIZE so both constructors allocate the same distributions.
        this(DEFAULT_CHUNK_SIZE);
    }

    /**
     * Creates a new ReadMappingSummarizer.
     *
     * @param chunkSize the desired chunk size used when iterating over a mapping.
     */
    public ReadMappingSummarizer(int chunkSize) {
        this.chunkSize = chunkSize;
        this.coverageLevels = new FrequencyDistribution();
        this.zeroCoverageRegionLengths = new FrequencyDistribution();

        // The length is 1 + GC_CONTENT_BIN_SIZE = 101, so indexes 0..100 cover every whole
        // percentage. That includes 100, which occurs when every residue in a bin counts as GC.
        this.coverageOfRegionsWithGcContentPercent = new FrequencyDistribution[1 + GC_CONTENT_BIN_SIZE];
        for (int i = 0; i <= GC_CONTENT_BIN_SIZE; i++) {
            this.coverageOfRegionsWithGcContentPercent[i] = new FrequencyDistribution();
        }
    }

    /**
     * Resets every result field, the shared data and all 101 GC distributions, so one instance can
     * be reused for several mappings without results leaking between them.
     */
    private void clear() {
        this.containerId = null;
        this.containerName = null;
        this.mappingName = null;
        this.referenceName = null;
        this.referenceDescription = null;
        this.referenceLatinName = null;
        this.isDeNovo = false;
        this.consensusLength = null;
        this.referenceLength = 0;
        this.coveredReferencePositionCount = 0;
        this.referenceGcContents = 0;
        this.data.clear();
        this.coverageLevels.clear();
        this.zeroCoverageRegionLengths.clear();
        for (FrequencyDistribution fd: coverageOfRegionsWithGcContentPercent) {
            fd.clear();
        }
    }

    public String getContainerId() {
        return containerId;
    }

    public String getContainerName() {
        return containerName;
    }

    @Override
    public String getMappingName() {
        return mappingName;
    }

    @Override
    public String getReferenceName() {
        return referenceName;
    }

    @Override
    public String getReferenceDescription() {
        return referenceDescription;
    }

    @Override
    public String getReferenceLatinName() {
        return referenceLatinName;
    }

    @Override
    public Integer getConsensusLength() {
        return consensusLength;
    }

    public boolean isDeNovo() {
        return isDeNovo;
    }

    public boolean containsPairedData() {
        return data.containsPairedData;
    }

    @Override
    public int getReferenceLength() {
        return referenceLength;
    }

    @Override
    public long getCoveredReferencePositionCount() {
        return coveredReferencePositionCount;
    }

    @Override
    public long getReferenceGcContents() {
        return referenceGcContents;
    }

    @Override
    public long getForwardReadCount() {
        return data.forwardReadCount;
    }

    @Override
    public long getReverseReadCount() {
        return data.reverseReadCount;
    }

    @Override
    public long getReadsInPairsCount() {
        return data.readsInPairsCount;
    }

    @Override
    public long getBrokenReadsWithMateMappedToSameCount() {
        return data.brokenReadsWithMateMappedToSameCount;
    }

    @Override
    public long getBrokenReadsWithMateMappedToOtherCount() {
        return data.brokenReadsWithMateMappedToOtherCount;
    }

    @Override
    public long getBrokenReadsWithMateMappedToNoneCount() {
        return data.brokenReadsWithMateMappedToNoneCount;
    }

    /**
     * Returns the live distribution inside data rather than a copy, so a later summarize call
     * empties it.
     */
    @Override
    public FrequencyDistribution getReadLengths() {
        return data.readLengths;
    }

    @Override
    public FrequencyDistribution getNonSpecificReadLengths() {
        return data.nonSpecificReadLengths;
    }

    @Override
    public FrequencyDistribution getNonPerfectReadLengths() {
        return data.nonPerfectReadLengths;
    }

    @Override
    public FrequencyDistribution getZeroCoverageRegionLengths() {
        return zeroCoverageRegionLengths;
    }

    @Override
    public FrequencyDistribution getCoverageLevels() {
        return coverageLevels;
    }

    public FrequencyDistribution getMultiMatchCounts() {
        return data.multiMatchCounts;
    }

    public FrequencyDistribution getMismatchCounts() {
        return data.mismatchCounts;
    }

    @Override
    public FrequencyDistribution getPairedDistances() {
        return data.pairedDistances;
    }

    public FrequencyDistribution getBrokenPairWithCorrectOrientationDistances() {
        return data.brokenPairWithCorrectOrientationDistances;
    }

    public FrequencyDistribution getBrokenPairWithIncorrectOrientationDistances() {
        return data.brokenPairWithIncorrectOrientationDistances;
    }

    public FrequencyDistribution getInsertionLengths() {
        return data.insertionLengthDistribution;
    }

    public FrequencyDistribution getDeletionLengths() {
        return data.deletionLengthDistribution;
    }

    /**
     * percent must be in 0..100; any other value throws ArrayIndexOutOfBoundsException.
     */
    public FrequencyDistribution getCoverageLevelsWithGcContents(int percent) {
        return coverageOfRegionsWithGcContentPercent[percent];
    }

    public FrequencyDistribution getQualitiesForMatches() {
        return data.qualitiesForMatchesDistribution;
    }

    public FrequencyDistribution getQualitiesForMismatches() {
        return data.qualitiesForMismatchesDistribution;
    }

    public FrequencyDistribution getMatchAtReadPositionCounts() {
        return data.matchAtReadPositionCounts;
    }

    public FrequencyDistribution getMismatchAtReadPositionCounts() {
        return data.mismatchAtReadPositionCounts;
    }

    public NucleotideMapping getNucleotideMapping() {
        return data.nucleotideMapping;
    }

    public long getUnalignedEndPositionsCount() {
        return data.unalignedEndPositionsCount;
    }

    public FrequencyDistribution getOneUnalignedEndForAllReadsLengths() {
        return data.oneUnalignedEndForAllReadsLengthDistribution;
    }

    public FrequencyDistribution getTwoUnalignedEndsForAllReadsLengths() {
        return data.twoUnalignedEndsForAllReadsLengthDistribution;
    }

    public FrequencyDistribution getOneUnalignedEndForSingleReadLengths() {
        return data.oneUnalignedEndForSingleReadLengthDistribution;
    }

    public FrequencyDistribution getTwoUnalignedEndsForSingleReadLengths() {
        return data.twoUnalignedEndsForSingleReadLengthDistribution;
    }

    public FrequencyDistribution getOneUnalignedEndForPairedReadLengths() {
        return data.oneUnalignedEndForPairedReadLengthDistribution;
    }

    public FrequencyDistribution getTwoUnalignedEndsForPairedReadLengths() {
        return data.twoUnalignedEndsForPairedReadLengthDistribution;
    }

    public FrequencyDistribution getThreeUnalignedEndsForPairedReadLengths() {
        return data.threeUnalignedEndsForPairedReadLengthDistribution;
    }

    public FrequencyDistribution getFourUnalignedEndsForPairedReadLengths() {
        return data.fourUnalignedEndsForPairedReadLengthDistribution;
    }

    /**
     * Computes statistics for the specified mapping.
     *
     * @param mapping the mapping to summarize
     * @param readMappingIndex the index of the mapping within the read mapping
     * @param activity the activity.
     * @param threadsAvailable the number of threads to use for doing calculations
     * @throws InterruptedException the calculation was interrupted
     * @throws com.zalvevio.api.base.algorithm.AlgoException algorithm error
     */
    public void summarize(ReadMapping mapping, int readMappingIndex, Activity activity, int threadsAvailable) throws InterruptedException, AlgoException {
        // Must run first: the distributions are reused objects, and the threaded pass only adds to
        // them.
        this.clear();
        isDeNovo = mapping.isDeNovo();
        final MatchList matchList = mapping.getMatchList(readMappingIndex);
        SymbolSource mainSequence = mapping.getMainSequence(readMappingIndex);
        final BulkByteIterator mainResidues = mainSequence.getResidueIterator();
        ClcObject object = mapping.getObject(readMappingIndex);
        ClcObject container = ClcObjectTools.getTopMostContainerObject(object);
        containerId = container.getId();
        containerName = container.getName();
        // Falls back to the reference sequence name when the mapping object is named exactly "No
        // name".
        mappingName = "No name".equals(object.getName()) ? mainSequence.getName() : object.getName();
        activity.setCurrentActivity("Analyzing " + mappingName);

        // For a reference mapping, a plain Sequence object gets 0 and a cluster gets its consensus
        // length. De novo or other objects start as null and are replaced later by the
        // covered-position count.
        if (!isDeNovo && object instanceof Sequence) {
            consensusLength = 0;
        } else if (!isDeNovo && object instanceof AssemblySequenceCluster) {
            consensusLength = ((AssemblySequenceCluster) object).getConsensus().getSequence().getLength();
        } else {
            consensusLength = null;
        }
        referenceName = mainSequence.getName();
        referenceLength = mainSequence.getLength();
        if (mainSequence instanceof Sequence) {
            Sequence seq = (Sequence)mainSequence;
            referenceLatinName = seq.getLatinName();
            referenceDescription = seq.getDescription();
        } else {
            referenceLatinName = null;
            referenceDescription = null;
        }

        // With no matches or an empty reference, only the GC count is computed. Every other
        // statistic keeps its cleared value, and consensusLength stays null here because the
        // fallback at the end is never reached.
        if (matchList == null || referenceLength == 0) {
            referenceGcContents = SequenceTools.getGcContents(mainSequence, activity);
            return; // nothing to iterate over
        }

        // Create a list of iterators (they serve as iterator pool)
        final Stack<SingleMatchListIterator> iterators = new Stack<SingleMatchListIterator>();
        // One coverage slot per reference position, written concurrently by all iterators.
        MultipleInt coverageArray = new MultipleInt(referenceLength);
        // Creates one iterator per available thread. threadsAvailable must be at least 1, since
        // Executors.newFixedThreadPool rejects a pool size of 0 or less with
        // IllegalArgumentException.
        for (int i = 0; i < threadsAvailable; i++) {
            AbstractMatchListIterator iterator = new ReadMappingSummarizerIterator(coverageArray, data, matchList, mainSequence);
            iterators.add(iterator);
        }

        // The pool has exactly as many threads as there are iterators. Its threads run at minimum
        // priority and are named with a counter starting at 1.
        final ExecutorService executor = Executors.newFixedThreadPool(iterators.size(), new ThreadFactory() {
            final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
            private int threadCount = 1;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = defaultThreadFactory.newThread(r);
                t.setPriority(Thread.MIN_PRIORITY);
                t.setName("ThreadedMatchListIterator-"+threadCount);
                threadCount++;
                return t;
            }
        });
        // Splits the main sequence into chunkSize pieces and runs them on the pool, drawing
        // iterators from the stack.
        final MatchListIterator threadedIterator = new ThreadedMatchListIterator(matchList, iterators, chunkSize, executor);

        // The threaded pass reports 90% of the progress; the sequential scan below fills the
        // remaining 10% through 0.9 + 0.1 * mainPos / referenceLength.
        final Activity childActivity = activity.getChildActivity(0.90);
        try {
            // Run the threaded iterator
            try {
                threadedIterator.iterate(0, matchList.getMainSequenceLength(), false, childActivity);
            }
            finally {
                // Ensure that the Threads are closed before we proceed
                executor.shutdown();
                // The wait in finally ensures all worker writes to the coverage array and data are
                // complete before the scan reads them, and that the threads stop even when iterate
                // throws. The wait can itself throw InterruptedException.
                executor.awaitTermination(365, TimeUnit.DAYS);
            }

            MultipleInt.ArrayIterator coverage = coverageArray.createArrayIterator();
            // A value of -1 means the scan is not inside a zero-coverage run; otherwise it holds
            // the run's first position.
            int zeroCoverageRegionStart = -1;
            int gcCount = 0;
            int totalGcCount = 0;
            long coverageSum = 0;
            // Coverage values 0..15 are tallied in this plain array and added to coverageLevels
            // only once after the scan, instead of one add per position.
            long[] lowCounts = new long[FAST_PATH_LOW_COVERAGE_THRESHOLD];

            int mainPos = 0;
            // calculate basic summary using the calculated coverage array
            while (mainPos < referenceLength) {
                // Handles at most one GC bin of 100 positions. The coverage iterator and the
                // residue iterator each advance exactly once per position, so they stay aligned.
                for (int i = 0; i < GC_CONTENT_BIN_SIZE && mainPos < referenceLength; ++i, ++mainPos) {
                    int positionCoverage = coverage.next();
                    coverageSum += positionCoverage;
                    if (positionCoverage < FAST_PATH_LOW_COVERAGE_THRESHOLD) {
                        ++lowCounts[positionCoverage];
                    } else {
                        coverageLevels.add(positionCoverage);
                    }

                    if (0 < positionCoverage) {
                        ++coveredReferencePositionCount;
                        if (0 <= zeroCoverageRegionStart) {
                            // Ends a run. For example, zero coverage at positions 5, 6 and 7 then
                            // coverage at 8 gives start 5, and 8 - 5 = 3 is recorded.
                            zeroCoverageRegionLengths.add(mainPos - zeroCoverageRegionStart);
                        }
                        zeroCoverageRegionStart = -1;
                    } else {
                        // Sets the start only on the first zero of a run, so longer runs keep
                        // their earliest position.
                        if (!(zeroCoverageRegionStart >= 0)) {
                            zeroCoverageRegionStart = mainPos;
                        }
                    }

                    byte mainResidue = mainResidues.next();
                    if (mainResidue == 1 || mainResidue == 2) { // GC
                        ++gcCount;
                    }
                }
                // True only when the inner loop completed a full bin. For a reference of 250
                // positions, bins end at 100 and 200, and the last 50 positions are handled after
                // the loop.
                if ((mainPos % GC_CONTENT_BIN_SIZE) == 0) {
                    int gcContentPercent = (gcCount * 100) / (GC_CONTENT_BIN_SIZE);
                    // Both divisions are integer divisions. For example, 37 GC residues give bin
                    // 37, and a coverage sum of 1234 adds an average of 12.
                    coverageOfRegionsWithGcContentPercent[gcContentPercent].add(coverageSum / (GC_CONTENT_BIN_SIZE));
                    totalGcCount += gcCount;
                    gcCount = 0;
                    coverageSum = 0;
                }
                // mainPos advances in whole bins, and 50000 is a multiple of 100, so this
                // checkpoint is hit exactly every 50000 positions. At 50000 of 200000 the progress
                // is 0.925.
                if ((mainPos % 50000) == 0) {
                    activity.checkStop();
                    activity.setProgress(0.9+0.1*mainPos/referenceLength);
                }
            }
            // Flush the coverage levels
            for (int i = 0; i < lowCounts.length; ++i) {
                if (lowCounts[i] != 0) {
                    coverageLevels.add(i, lowCounts[i]);
                }
            }
            coverage.close();
            // Handles the leftover partial bin. For 250 positions, 50 remain, and 20 GC residues
            // among them give 20 * 100 / 50 = 40%. When the length is a multiple of 100, this is 0
            // and gcCount is already 0.
            int lastGcBinSize = referenceLength % GC_CONTENT_BIN_SIZE;
            totalGcCount += gcCount;
            if (0 < lastGcBinSize) {
                int gcContentPercent = (gcCount * 100) / lastGcBinSize;
                coverageOfRegionsWithGcContentPercent[gcContentPercent].add(coverageSum / lastGcBinSize);
            }
            // Closes a zero-coverage run that lasts to the reference end. For example, a start of
            // 240 on a reference of 250 records 10.
            if (0 <= zeroCoverageRegionStart) {
                zeroCoverageRegionLengths.add(referenceLength - zeroCoverageRegionStart);
            }

            referenceGcContents = totalGcCount;
            // The cast cannot overflow, because the count is at most referenceLength, which is an
            // int.
            if (consensusLength == null) {
                consensusLength = (int)coveredReferencePositionCount;
            }
            activity.setProgress(1);
        }
        finally {
            // Releases the coverage array even when the threaded pass or the scan is interrupted
            // or fails.
            coverageArray.cleanup();
        }
    }
}
