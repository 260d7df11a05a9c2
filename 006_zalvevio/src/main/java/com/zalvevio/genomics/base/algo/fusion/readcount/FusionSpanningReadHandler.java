/*
 * Assigns the spanning-read count of each broken-pair fusion to the fusion candidates it could be
 * the same fusion as, processing the broken pairs in parallel chunks. For each broken pair, every
 * fusion accepted by couldBeSameFusionAs within maxDistance gets a share of the count in
 * proportion to its own crossing-read count. That share is added to the fusion's ReadCountBuilder.
 * A shared atomic counter drives progress reports to the callback every 4096 broken pairs.
 */
package com.zalvevio.genomics.base.algo.fusion.readcount;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.genomics.genomics.base.fusion.util.ProgressCallback;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.BrokenPairFusion;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.BrokenPairFusions;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.distance.BrokenPairFusionDistances;
import com.zalvevio.genomics.base.algo.fusion.fusion.Fusion;
import com.zalvevio.genomics.base.algo.fusion.fusion.Fusions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class FusionSpanningReadHandler {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, FusionSpanningReadHandler.class);

    private final ProgressCallback progressCallback;
    /**
     * Passed unchanged to couldBeSameFusionAs for every candidate fusion.
     */
    private final int maxDistance;

    public FusionSpanningReadHandler(ProgressCallback progressCallback, int maxDistance) {
        this.progressCallback = progressCallback;
        this.maxDistance = maxDistance;
    }

    public void qualifyFusionsByBrokenPairs(Fusions fusions,
                                            BrokenPairFusions brokenPairFusions,
                                            BrokenPairFusionDistances distances,
                                            ReadCountsBuilder builder,
                                            int threadCount)
            throws InterruptedException, AlgoException {

        // With no broken pairs nothing is assigned and no executor is created.
        if (brokenPairFusions.isEmpty()) {
            return;
        }

        final int count = brokenPairFusions.getCount();

        // Chunk size is count / threadCount rounded down plus one. For example, 10 pairs on 4
        // threads gives 3, which yields the slices [0,3), [3,6), [6,9) and [9,10).
        final int brokenPairFusionsChunkSize = 1 + (int) Math.floor((double) count / threadCount);
        ParallelExecutor exec = new ParallelExecutor(threadCount, NullActivity.INSTANCE) {
            // Each createNextWorkItem call advances nextIndex by one chunk and caps it at count,
            // so each work item owns the half-open slice [fromIndex, toIndex) of the broken-pair
            // list.
            int nextIndex = 0;
            // Shared by all work items: it counts broken pairs finished across every thread and is
            // the numerator of the progress fraction.
            AtomicInteger progress = new AtomicInteger(0);
            @Override
            protected WorkItem createNextWorkItem() throws InterruptedException {
                final int fromIndex = nextIndex;
                final int toIndex = Math.min(count, nextIndex + brokenPairFusionsChunkSize);
                nextIndex = toIndex;

                final List<BrokenPairFusion> brokenPairFusionsChunk = brokenPairFusions.getBrokenPairs().subList(fromIndex, toIndex);
                return new WorkItem() {
                    @Override
                    protected void doWork() throws AlgoException, InterruptedException {
                        for (BrokenPairFusion brokenPairFusion : brokenPairFusionsChunk) {
                            FusionSpanningReadHandler.this.qualifyFusionsByBrokenPair(fusions, brokenPairFusion, distances, builder, threadCount);
                            int newProgress = progress.incrementAndGet();
                            // The mask 4095 tests the low 12 bits, so only every 4096th finished
                            // pair reports progress. The lock keeps two threads from calling
                            // setProgress at the same time.
                            if ((newProgress & 4095) == 0) {
                                synchronized (FusionSpanningReadHandler.this.progressCallback) {
                                    FusionSpanningReadHandler.this.progressCallback.setProgress((double) newProgress / count);
                                }
                            }
                        }
                    }

                    @Override
                    protected void flushResults() throws AlgoException, InterruptedException {
                    }
                };
            }
        };
        exec.executeInParallel("detect_and_refine_fusion_genes-countreads-", threadCount);
    }

    private void qualifyFusionsByBrokenPair(Fusions fusions,
                                            BrokenPairFusion brokenPairFusion,
                                            BrokenPairFusionDistances distances,
                                            ReadCountsBuilder builder,
                                            int threadCount) throws InterruptedException {
        Collection<Fusion> coversFusions = selectFusionsCovering(fusions, brokenPairFusion, distances);
        // A broken pair that fits no fusion adds nothing, and its crossing-read sum is left
        // unchanged.
        if (coversFusions.isEmpty()) {
            return;
        }

        // Decide how many fusion spanning reads to assign to each fusion.
        // The broken pair keeps track of the sum of fusion crossing reads
        // of all the fusions that the broken pair could be a part of.
        // The spanning reads are split in proportion to the crossing reads: if e.g. for the same broken pair,
        // one candidate is supported by 9 fusion crossing reads and another by 3, then 9/12 of the count goes
        // to the first fusion and 3/12 of the count to the second fusion.
        int sumFusionCrossingReads = 0;
        for (Fusion fusion : coversFusions) {
            sumFusionCrossingReads += fusion.getFusionCrossingReadCount();
        }

        // The sum is also stored on the broken pair, which makes it available after this call.
        brokenPairFusion.setFusionCrossingReadCount(sumFusionCrossingReads);

        int totalFusionSpanningReadCount = brokenPairFusion.getCount();
        for (Fusion fusion : coversFusions) {
            int fusionCrossingReadCount = fusion.getFusionCrossingReadCount();
            double fraction = (1.0 * fusionCrossingReadCount / sumFusionCrossingReads);
            // Each share is rounded on its own, so the shares need not add up to the total: 10
            // reads over three fusions with equal crossing counts give round(3.33) = 3 each, 9 in
            // all. If every covering fusion has 0 crossing reads, 0.0 / 0 is NaN and Math.round
            // gives 0.
            int fusionSpanningReadCount = (int) Math.round(fraction * totalFusionSpanningReadCount);

            final ReadCountBuilder forBuilder = builder.getForFusion(fusion);
            forBuilder.increasePairedReadFusionCount(fusionSpanningReadCount);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(brokenPairFusion + " added fusion spanning reads to " + coversFusions.size() + " fusions");
        }
    }

    /**
     * Tests every fusion for each broken pair, so the work grows with the number of broken pairs
     * times the number of fusions.
     */
    private Collection<Fusion> selectFusionsCovering(Fusions fusions, BrokenPairFusion brokenPairFusion, BrokenPairFusionDistances distances) {
        Collection<Fusion> coversFusions = new ArrayList<>();
        for (Fusion fusion : fusions) {
            if (brokenPairFusion.couldBeSameFusionAs(fusion, distances, maxDistance)) {
                coversFusions.add(fusion);
            }
        }
        return coversFusions;
    }
}
