/*
 * Pairs each cached multi-match info with its read, or read pair, from a list of read sources,
 * groups the results into batches of up to 1000, and runs them through an AsyncMapper. Worker
 * threads convert each match with the expression builder using a Random chosen per batch. The
 * consume step then counts each converted match, adds to the mapped-read total and hands the match
 * to the two consumer indices. Batches are built in order from shared iterators, taking match
 * infos one at a time while read sources are opened in list order, so the match list must follow
 * the same read order. The iterators are never reset, so process walks the data once.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.parallel.AsyncMapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResultConverter;
import com.zalvevio.genomics.base.algo.assembly.cell.DisposingMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.DisposingReadConsumerIndex;
import com.zalvevio.genomics.base.algo.rnaseq.cas.CasMatchInfoRemapper;
import com.zalvevio.genomics.base.algo.rnaseq.cas.MultiAlignCasMatchResultConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Creates match results from reads and takes care of stitching together
 * the reads and their matches into match results.
 *
 */
public class TrackMatchConsumerFromReads {

    /**
     * Upper limit on matches per batch; the last batch holds what remains, e.g. 2500 match infos
     * give batches of 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;

    private final List<NucleotideSequenceSource> readsObjects;
    private final int threadCount;
    private final RnaSeqExpressionBuilder consumer;
    private final MultiAlignMatchResultConverter converter;
    private final CasMatchResult.MatchConsumerIndex matchConsumerIndex;
    private final CasMatchResult.ReadConsumerIndex readConsumerIndex;
    private long mappedReadsCount;
    /**
     * Number of batches built so far; in the multi-threaded mode it seeds each new batch's Random,
     * so batch 0 uses seed 0, batch 1 seed 1, and so on.
     */
    private int batchCount = 0;
    /**
     * Reads taken from the sources so far, two per match for paired data; used only as the
     * progress numerator.
     */
    private int processedReadsCount = 0;
    /**
     * Position in readsObjects of the next source that nextReadIterator will open.
     */
    private int readsObjectIndex = 0;
    /**
     * Whether the source currently being read is paired; decides if nextInput takes one or two
     * reads per match.
     */
    private boolean isPaired;
    private Iterator<MatchCasBuilder.ReadDescriptor> readIterator;
    private final Iterator<CountingAndCachingMatchConsumer.MultiMatchInfo> matchIterator;

    /**
     * When set, every batch draws from the single generator below, seeded with 0, so the random
     * draws form one sequence across all batches.
     */
    private final boolean makeConsistentWithGwb22;
    private final Random consistentWithGwb22Random = new Random(0);

    private TrackMatchConsumerFromReads(int threadCount,
                                        boolean makeConsistentWithGwb22,
                                        List<NucleotideSequenceSource> readsObjects,
                                        List<CountingAndCachingMatchConsumer.MultiMatchInfo> matchInfos,
                                        RnaSeqExpressionBuilder consumer,
                                        CasMatchResult.MatchConsumerIndex matchConsumerIndex,
                                        CasMatchResult.ReadConsumerIndex readConsumerIndex) {
        this.threadCount = threadCount;
        this.makeConsistentWithGwb22 = makeConsistentWithGwb22;
        this.readsObjects = readsObjects;
        this.matchIterator = matchInfos.iterator();

        this.consumer = consumer;
        this.matchConsumerIndex = matchConsumerIndex;
        this.readConsumerIndex = readConsumerIndex;

        // Each flag is true only when its index is non-null and not a disposing variant; the two
        // flags select the converter used for every match.
        this.converter = MultiAlignCasMatchResultConverter.getConverter(
                matchConsumerIndex != null && !(matchConsumerIndex instanceof DisposingMatchConsumerIndex),
                readConsumerIndex != null && !(readConsumerIndex instanceof DisposingReadConsumerIndex)
        );
    }

    /**
     * This factory method should be used when wanting to create replicable results
     * using a single thread. All batches share one random instance with
     * a 0L seed.
     *
     * @param readsObjects Reads and their location within the matchInfo list
     * @param matchInfos Matches converted to a form
     * @param consumer The rna-seq consumer responsible for converting matches
     * and assigning reads to transcripts
     * @param matchConsumerIndex The consumer used to build the match
     * ContigMatchCas
     * @param readConsumerIndex The consumer used to build the read ContigMatchCas
     * @return a single-threaded consumer
     */
    public static TrackMatchConsumerFromReads createGwb22CompatibleConsumerFromReads(
            List<NucleotideSequenceSource> readsObjects,
            List<CountingAndCachingMatchConsumer.MultiMatchInfo> matchInfos,
            RnaSeqExpressionBuilder consumer,
            CasMatchResult.MatchConsumerIndex matchConsumerIndex,
            CasMatchResult.ReadConsumerIndex readConsumerIndex) {

        return new TrackMatchConsumerFromReads(1, true, readsObjects, matchInfos, consumer, matchConsumerIndex, readConsumerIndex);
    }

    /**
     * Uses the given thread count and gives each batch its own Random seeded with the batch
     * number, so a batch's draws do not depend on which thread maps it.
     */
    public static TrackMatchConsumerFromReads createConsumerFromReads(
            int threadCount,
            List<NucleotideSequenceSource> readsObjects,
            List<CountingAndCachingMatchConsumer.MultiMatchInfo> matchInfos,
            RnaSeqExpressionBuilder consumer,
            CasMatchResult.MatchConsumerIndex matchConsumerIndex,
            CasMatchResult.ReadConsumerIndex readConsumerIndex) {

        return new TrackMatchConsumerFromReads(threadCount, false, readsObjects, matchInfos, consumer, matchConsumerIndex, readConsumerIndex);
    }

    public void process(Activity activity) throws InterruptedException, AlgoException {
        long inputReadCount = getInputReadCount();
        // Opens the first read source before any batch is built; readsObjects must not be empty,
        // or get(0) throws.
        nextReadIterator();
        AsyncMapper<MultiAlignMatchResultBatch, List<AbstractRnaExpression.ConvertedMatchForCounting>, Void> asyncMapper
                = new AsyncMapper<MultiAlignMatchResultBatch, List<AbstractRnaExpression.ConvertedMatchForCounting>, Void>(threadCount) {

            private static final long serialVersionUID = -3337517728180689519L;

            @Override
            protected MultiAlignMatchResultBatch nextInput(Void v) throws InterruptedException, AlgoException {
                // Checked once per batch request, so a stop request takes effect between batches.
                activity.checkStop();

                // Returns null once every match info has been taken.
                return matchIterator.hasNext() ? nextBatch() : null;
            }

            @Override
            protected List<AbstractRnaExpression.ConvertedMatchForCounting> mapAsync(MultiAlignMatchResultBatch batch, Void v) throws InterruptedException, AlgoException {
                // All matches in the batch draw from this one generator, in list order.
                Random random = batch.getRandom();

                List<MultiAlignMatchResult> matches = batch.getMatches();
                List<AbstractRnaExpression.ConvertedMatchForCounting> processedMatches = new ArrayList<AbstractRnaExpression.ConvertedMatchForCounting>(matches.size());
                for (MultiAlignMatchResult m : matches) {
                    AbstractRnaExpression.ConvertedMatchForCounting processedMatch = consumer.convertMatches(m, random, CasMatchInfoRemapper.INSTANCE, converter);
                    processedMatches.add(processedMatch);
                }
                return processedMatches;
            }

            @Override
            protected void consume(MultiAlignMatchResultBatch multiMatches, List<AbstractRnaExpression.ConvertedMatchForCounting> processedMatches, Void w) throws InterruptedException, AlgoException {
                List<MultiAlignMatchResult> inputMatches = multiMatches.getMatches();
                // mapAsync builds its results in the batch's input order, so index i pairs each
                // converted match with the input it came from.
                for (int i = 0; i < processedMatches.size(); i++) {
                    MultiAlignMatchResult inputMatch = inputMatches.get(i);
                    AbstractRnaExpression.ConvertedMatchForCounting processedMatch = processedMatches.get(i);

                    AbstractRnaExpression.HitTypeInfos infos = processedMatch.getInfos();
                    mappedReadsCount += infos.readCount();
                    try {
                        // A CountMatchException from counting is rethrown wrapped in an
                        // AlgoWarningException.
                        consumer.countMatches(inputMatch, infos);
                    } catch (CountMatchException e) {
                        throw new AlgoWarningException(e);
                    }

                    CasMatchResult match = (CasMatchResult) processedMatch.getConvertedMatch();
                    match.consume(matchConsumerIndex, readConsumerIndex);
                }
                // Progress is reported once per batch; processedReadsCount grows when batches are
                // built, so it can run ahead of what has been consumed.
                activity.setProgress(processedReadsCount, inputReadCount);
            }
        };

        AsyncMapper.executeMapper(asyncMapper, threadCount, "rna-seq-build-step");
    }

    private long getInputReadCount() {
        long inputReadCount = 0;
        for (NucleotideSequenceSource seqSource : readsObjects) {
            BasicSequenceAccessor accessor = seqSource.getBasicSequenceAccessor();
            // Only REGULAR sequences are counted toward the total.
            inputReadCount += accessor.getBasicSequenceCount(SequenceType.REGULAR);
        }
        return inputReadCount;
    }

    public long getMappedReadsCount() {
        return mappedReadsCount;
    }

    private static class MultiAlignMatchResultBatch {

        private final List<MultiAlignMatchResult> batch;
        private final Random random;

        MultiAlignMatchResultBatch(List<MultiAlignMatchResult> results, Random random) {
            this.batch = results;
            this.random = random;
        }

        List<MultiAlignMatchResult> getMatches() {
            return batch;
        }

        Random getRandom() {
            return random;
        }
    }

    private MultiAlignMatchResultBatch nextBatch() {
        List<MultiAlignMatchResult> batch = new ArrayList<MultiAlignMatchResult>(BATCH_SIZE);
        // Stops at BATCH_SIZE or when the match infos run out, whichever comes first.
        for (int count = 0; matchIterator.hasNext() && count < BATCH_SIZE; ++count) {
            MultiAlignMatchResult nextInput = nextInput();
            batch.add(nextInput);
        }
        // The shared seed-0 generator in the compatible mode, otherwise a fresh generator seeded
        // with this batch's number.
        Random random = makeConsistentWithGwb22 ? consistentWithGwb22Random : new Random(batchCount);
        MultiAlignMatchResultBatch multiAlignMatchResultBatch = new MultiAlignMatchResultBatch(batch, random);
        batchCount++;
        return multiAlignMatchResultBatch;
    }

    private MultiAlignMatchResult nextInput() {
        // Moves to the next read source only when the current one is used up and matches remain,
        // e.g. after the last read of source 0, the next match takes the first read of source 1.
        if (!readIterator.hasNext() && matchIterator.hasNext()) {
            nextReadIterator();
        }

        // Each match info is paired with the next read; its left and right parts are passed
        // alongside the left and right reads.
        CountingAndCachingMatchConsumer.MultiMatchInfo mmi = matchIterator.next();
        BasicSequence right = null;
        MatchCasBuilder.ReadDescriptor firstRead = readIterator.next();
        processedReadsCount++;
        BasicSequence left = firstRead.read;
        MatchCasBuilder.ReadSource source = firstRead.source;
        // For paired sources the mate is the next item of the same iterator, so reads are consumed
        // as consecutive left/right pairs.
        if (isPaired) {
            right = readIterator.next().read;
            processedReadsCount++;
        }

        MultiAlignMatchResult multiAlign = new MultiAlignCasMatchResult(source, mmi.getLeft(), mmi.getRight(), left, right);
        return multiAlign;
    }

    private void nextReadIterator() {
        NucleotideSequenceSource reads = readsObjects.get(readsObjectIndex);
        // Paired status and read orientation are taken from each source separately, so sources of
        // both kinds can be mixed.
        isPaired = PairedSequenceListTools.isValidPairedSequenceList(reads);
        PairedSequenceListTools.ReadOrientation readOrientation = PairedSequenceListTools.getReadOrientation(reads);
        readIterator = MatchCasBuilder.ReadDescriptor.getIterator(reads, readOrientation);
        readsObjectIndex++;
    }

}
