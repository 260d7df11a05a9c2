/*
 * Realigns the matches of one main sequence by sliding a graph window along it. Each loop
 * iteration picks a window start and fills the graph with regions of interest, known variants and
 * matches taken from the builder cursors. It then realigns, in parallel, the matches under the
 * aligner cursors against that graph. Every input match list has two independent cursors: a
 * builder cursor that loads matches into the graph, and an aligner cursor that feeds its
 * AsyncRealigner and MatchCollector. The build steps narrow alignerMinMainPosition and
 * alignerMaxMainPosition, so only matches inside a well-covered part of the window are realigned
 * and the rest wait for a later window. Realigned stretches are buffered per window, then sorted
 * and merged after the last window.
 */
package com.zalvevio.genomics.base.algo.localrealignment.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.interpreters.LocalRealignmentAlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.util.parallel.AsyncMapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.genomics.base.algo.localrealignment.aligner.Aligner;
import com.zalvevio.genomics.base.algo.localrealignment.graph.Graph;
import com.zalvevio.genomics.base.algo.localrealignment.util.CountStatistic;
import com.zalvevio.genomics.base.algo.localrealignment.util.Match;
import com.zalvevio.genomics.base.algo.localrealignment.util.MatchCollector;
import com.zalvevio.genomics.base.algo.localrealignment.util.MatchIterator;
import com.zalvevio.genomics.base.algo.localrealignment.util.VariantIterator;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The LocalRealignmentPass class is responsible for taking a set of ReadMappings for the same main sequence and try to
 * improve their alignment. To do this it will delegate to a helper class called Graph. Each {@code LocalRealignmentPass}
 * executes a single pass and an instance of the algorithm will possibly have many invocations of
 * {@code LocalRealignmentPass}
 * <p>
 * The {@code LocalRealignmentPass} class will first dispatch instances of {@link Match}es
 * to the graph and then realign the same {@code Match}es. Observe, not all {@code Match}es
 * in the window will be realigned.
 * </p>
 */
public class LocalRealignmentPass {
    /**
     * Graph capacity is three sector widths, and each new window starts at least one sector width
     * past the previous start.
     */
    private static final int WINDOW_MULTIPLIER = 3;
    private static final int MAX_GRAPH_CAPACITY = 512*1024;
    /**
     * Longest unpadded span that isCompatibleMatch accepts: 524288 / 3 = 174762 with integer
     * division.
     */
    private static final int MAX_READ_SPAN_LENGTH = MAX_GRAPH_CAPACITY/WINDOW_MULTIPLIER;
    /**
     * Holds one Aligner per worker thread, created lazily in mapAsync. Because the map is static
     * it is shared by every pass, and calculate clears it when it finishes.
     */
    private static final ConcurrentHashMap<Thread, Aligner> THREAD_LOCAL_ALIGNER = new ConcurrentHashMap<>();
    private final LocalRealignmentAlgoParameters parameters;
    private final Activity activity;
    private final int mainLength;
    private final boolean strictGuidanceMode;
    private final VariantTracklet variantTracklet;
    private final long inputVariantCount;
    /**
     * Null when no known variants were given, which makes buildVariants return at once.
     */
    private final VariantIterator variantIterator;
    private final MatchList[] matchLists;
    /**
     * Builder cursors load matches into the graph, while the aligner cursors over the same lists
     * only hand out matches that end inside the current window.
     */
    private final MatchIterator[] builderMatchIterators;
    private final MatchIterator[] alignerMatchIterators;
    private final long inputMatchCount;
    private final long inputReadCount;
    private final MatchCollector[] matchCollectors;
    private final AsyncRealigner[] asyncRealigners;
    /**
     * A ListIterator lets buildRois and getNewGraphMainStart peek by calling next and then
     * previous; it is null when no regions of interest were given.
     */
    private final ListIterator<SimpleInterval> roiIterator;
    private final IoList<SimpleInterval> realignedRegions;
    /**
     * Gathers realigned stretches during the windows and is flushed into realignedRegions only
     * after the last window, before sorting and merging.
     */
    private final IoListBuffer<SimpleInterval> realignedRegionsBuffer;
    private final Graph graph;
    /**
     * Graph capacity divided by WINDOW_MULTIPLIER; recomputed whenever ensureGraphCapacity grows
     * the graph, so it can increase during a pass.
     */
    private int graphSectorWidth;
    /**
     * Aligner range for the current window: a match is realigned only if it starts at or after the
     * minimum and its padded end is at most the maximum. Both are reset to the widest int values
     * at each window start and narrowed by updateAlignerBoundaries.
     */
    private int alignerMinMainPosition;
    private int alignerMaxMainPosition;
    private boolean isFirstPass;
    private final CountStatistic builderVariantCounts;
    private final CountStatistic builderMatchCounts;
    private final CountStatistic alignerMatchCounts;
    private final CountStatistic alignerReadCounts;
    private final CountStatistic alignerUendCounts;
    /**
     * Accumulates across calculate calls, because calculate subtracts the start time and adds the
     * end time.
     */
    private long wallRuntimeMillis = 0;

    public LocalRealignmentPass(LocalRealignmentAlgoParameters parameters, Activity activity, SymbolSource mainSymbols,
                                VariantTracklet knownVariantTracklet, List<MatchList> matchLists,
                                List<MatchConsumer> matchConsumers, IoList<SimpleInterval> roi,
                                IoList<SimpleInterval> realignedRegions, Integer maxReadLength, boolean isFirstPass,
                                boolean strictGuidanceMode) throws AlgoException, InterruptedException {
        this.parameters = parameters;
        this.activity = activity;
        mainLength = mainSymbols.getLength();
        this.strictGuidanceMode = strictGuidanceMode;

        // A tracklet with zero variants is handled the same as no tracklet.
        if (knownVariantTracklet == null || knownVariantTracklet.getVariantCount().intValue() == 0) {
            variantTracklet = null;
            inputVariantCount = 0;
            variantIterator = null;
        } else {
            variantTracklet = knownVariantTracklet;
            inputVariantCount = knownVariantTracklet.getVariantCount().intValue();
            variantIterator = new VariantIterator(variantTracklet);
        }

        long inputMatchCount = 0;
        long inputReadCount = 0;
        this.matchLists = new MatchList[matchLists.size()];
        this.builderMatchIterators = new MatchIterator[matchLists.size()];
        this.alignerMatchIterators = new MatchIterator[matchLists.size()];
        this.matchCollectors = new MatchCollector[matchLists.size()];
        this.asyncRealigners = new AsyncRealigner[matchLists.size()];
        for (int i = 0; i < matchLists.size(); i++){
            MatchList matchList = matchLists.get(i);
            this.matchLists[i] = matchList;
            // Both cursors get the same unaligned-ends flag, so they walk the same sequence of
            // matches.
            this.builderMatchIterators[i] = new MatchIterator(matchList, parameters.isRealignUnalignedEndsEnabled());
            this.alignerMatchIterators[i] = new MatchIterator(matchList, parameters.isRealignUnalignedEndsEnabled());
            // matchConsumers may be null as a whole, which gives every collector a null consumer;
            // when it is not null it needs an entry for each match list.
            MatchConsumer consumer = matchConsumers == null ? null : matchConsumers.get(i);
            this.matchCollectors[i] = new MatchCollector(matchList, consumer);
            this.asyncRealigners[i] = new AsyncRealigner(alignerMatchIterators[i], matchCollectors[i]);
            inputMatchCount += matchLists.get(i).getMatchCount();
            inputReadCount += matchLists.get(i).getReadCount();
        }
        this.inputMatchCount = inputMatchCount;
        this.inputReadCount = inputReadCount;
        if (roi == null) {
            roiIterator = null;
        } else {
            roiIterator = roi.listIterator();
        }
        this.realignedRegions = realignedRegions;
        realignedRegionsBuffer = new IoListBuffer<>(realignedRegions);
        // Initial capacity is three times the longest read length, or 128 when that length is
        // unknown, which gives a sector width of 128 / 3 = 42 if the graph takes the requested
        // capacity.
        graph = new Graph(
                maxReadLength != null
                    ? maxReadLength * WINDOW_MULTIPLIER
                    : 128,
                parameters.getMaxExtrinsicVariantLength(), mainSymbols, roi != null);
        graphSectorWidth = getGraphSectorWidth();
        this.isFirstPass = isFirstPass;
        builderVariantCounts = new CountStatistic();
        builderMatchCounts = new CountStatistic();
        alignerMatchCounts = new CountStatistic();
        alignerReadCounts = new CountStatistic();
        alignerUendCounts = new CountStatistic();
    }

    /**
     * Returns the current sector width, which equals maxReadLength when the graph takes the
     * requested capacity and grows as longer matches are met.
     */
    public int getMaxReadLength() {
        return graphSectorWidth;
    }

    public int getMainLength() {
        return mainLength;
    }

    public long getInputVariantCount() {
        return inputVariantCount;
    }

    public long getInputMatchCount() {
        return inputMatchCount;
    }

    public long getInputReadCount() {
        return inputReadCount;
    }

    public Graph getGraph() {
        return graph;
    }

    public CountStatistic getBuilderVariantCounts() {
        return builderVariantCounts;
    }

    public CountStatistic getBuilderMatchCounts() {
        return builderMatchCounts;
    }

    public CountStatistic getAlignerMatchCounts() {
        return alignerMatchCounts;
    }

    public CountStatistic getAlignerReadCounts() {
        return alignerReadCounts;
    }

    public CountStatistic getAlignerUendCounts() {
        return alignerUendCounts;
    }

    /** Wall-clock runtime in milliseconds. */
    public long getWallRuntimeMillis() {
        return wallRuntimeMillis;
    }

    public IoList<SimpleInterval> getRealignedRegions() {
        return realignedRegions;
    }

    public void calculate() throws InterruptedException, AlgoException {
        // Subtracting the time here and adding it in finally records the elapsed time even when
        // the pass throws or is stopped.
        wallRuntimeMillis -= System.currentTimeMillis();
        try {
            calculateInner();
        } finally {
            THREAD_LOCAL_ALIGNER.clear(); // release the per-thread aligners
            wallRuntimeMillis += System.currentTimeMillis();
        }
    }

    private void calculateInner() throws InterruptedException, AlgoException {
        // Each iteration handles one graph window, and the loop ends once every aligner cursor is
        // exhausted.
        while (!done()){
            activity.checkStop();
            // Progress is the number of matches the aligner cursors have passed; the total is kept
            // at least 1 so an empty input never reports a zero total.
            activity.setProgress(getProgress(), Math.max(1, inputMatchCount));

            // Set new MainStart
            int newGraphMainStart = getNewGraphMainStart();
            // Both cursor sets are moved to the new start before the graph is repositioned.
            for (MatchIterator matchIterator: builderMatchIterators){
                matchIterator.forwardTo(newGraphMainStart);
            }
            for (MatchIterator matchIterator: alignerMatchIterators){
                matchIterator.forwardTo(newGraphMainStart);
            }
            graph.setMainStart(newGraphMainStart);
            // The widest values mean no restriction until the build steps find items crossing the
            // window edges.
            alignerMinMainPosition = Integer.MIN_VALUE;
            alignerMaxMainPosition = Integer.MAX_VALUE;

            // Fill graph
            buildRois();
            buildVariants();
            buildMatches();
            graph.incrementPartialInsertions();
            graph.precomputePaths();
            // MAX_VALUE still here means no build item crossed the window end. Unless the window
            // reaches the end of the main sequence, matches in the last half sector are left for
            // the next window: with mainEnd 5126 and width 42 the limit is 5105.
            if (alignerMaxMainPosition == Integer.MAX_VALUE) { // standard usual case
                if (graph.getMainEnd() < graph.getMainLength()) {
                    alignerMaxMainPosition = graph.getMainEnd() - graphSectorWidth / 2;
                }
            } else {
                // An item crossed the window end, so back off a further half sector, but never
                // below two sectors past the window start. Example: start 1000, width 42 and a
                // crossing item at 1050 give 1049 - 21 = 1028, which is raised to 1084.
                alignerMaxMainPosition -= graphSectorWidth / 2;
                alignerMaxMainPosition = Math.max(alignerMaxMainPosition,
                        graph.getMainStart() + 2 * graphSectorWidth);
            }

            // Align reads
            realignMatches();
            // Records the positions realigned in this window up to the aligner limit; the flag
            // passed is true only on a first pass in strict guidance mode.
            graph.fillRealignedMainPositions(realignedRegionsBuffer, Math.min(graph.getMainEnd(), alignerMaxMainPosition),
                    this.isFirstPass && this.strictGuidanceMode);
        }
        // After the last window, the cursors are closed and each collector is finished before the
        // regions are merged.
        if (variantIterator != null) {
            variantIterator.close();
        }
        for (int i = 0; i < matchLists.length; i++){
            builderMatchIterators[i].close();
            alignerMatchIterators[i].close();
            matchCollectors[i].finish();
        }
        // Sort realignedRegions
        realignedRegionsBuffer.flush();
        realignedRegions.sort(Interval.START_POS_COMPARATOR, NullActivity.INSTANCE);
        // consolidate overlapping realignedRegions by merging them
        for (int i=0; i<realignedRegions.size()-1; i++) {
            SimpleInterval current = realignedRegions.get(i);
            SimpleInterval next = realignedRegions.get(i+1);
            // Coordinates are inclusive: [10,20] and [20,30] merge into [10,30], while [10,20] and
            // [21,30] stay apart. After sorting, the current start is the smaller one, so it
            // becomes the merged start.
            if (current.getLastPos().getMax() >= next.getFirstPos().getMin()) {
                int consolidatedStart = current.getFirstPos().getMin();
                int consolidatedEnd = Math.max(current.getLastPos().getMax(), next.getLastPos().getMax());
                if (this.isFirstPass && this.strictGuidanceMode) {
                    // In first-pass strict mode the strand carries a flag: UNDEFINED survives a
                    // merge if either side has it, otherwise the merged interval is PLUS.
                    boolean hasExtrinsic = current.getStrand().equals(Region.Strand.UNDEFINED) ||
                            next.getStrand().equals(Region.Strand.UNDEFINED);
                    realignedRegions.set(i, new SimpleInterval(consolidatedStart, consolidatedEnd,
                            hasExtrinsic ? Region.Strand.UNDEFINED : Region.Strand.PLUS));
                } else {
                    // Outside that mode the merged interval is built without a strand.
                    realignedRegions.set(i, new SimpleInterval(consolidatedStart, consolidatedEnd));
                }
                realignedRegions.remove(i+1);
                i--; // Reevaluate the merged interval against the next one
            }
        }
    }

    /**
     * Only aligner cursors are checked; builder cursors can be exhausted while matches still wait
     * to be realigned.
     */
    private boolean done() {
        for (int i = 0; i < alignerMatchIterators.length; i++){
            if (alignerMatchIterators[i].hasNext())
                return false;
        }
        return true;
    }

    private long getProgress() {
        long inputMatchIndex = 0;
        for (int i = 0; i < alignerMatchIterators.length; i++){
            inputMatchIndex += alignerMatchIterators[i].getCurrentMatchIndex();
        }
        return inputMatchIndex;
    }

    /**
     * The first window starts at 0, and later ones start at least one sector past the previous
     * start. The start jumps to half a sector before the next pending match on either cursor set,
     * which skips empty stretches: start 1000, width 42 and a next match at 5000 give max(1042,
     * 4979) = 4979.
     */
    private int getNewGraphMainStart() {
        int newMainStart = 0;
        if (graph.getLength() > 0){
            newMainStart = graph.getMainStart() + graphSectorWidth;
        }
        int nextMatchIteratorMainPos = Integer.MAX_VALUE;
        for (MatchIterator matchIterator: builderMatchIterators) {
            int nextMainPos = matchIterator.hasNext()
                    ? matchIterator.peek().getMainStartWithPrefix()
                    : Integer.MAX_VALUE;
            nextMatchIteratorMainPos = Math.min(nextMatchIteratorMainPos, nextMainPos);
        }
        for (MatchIterator matchIterator: alignerMatchIterators) {
            int nextMainPos = matchIterator.hasNext()
                    ? matchIterator.peek().getMainStartWithPrefix()
                    : Integer.MAX_VALUE;
            nextMatchIteratorMainPos = Math.min(nextMatchIteratorMainPos, nextMainPos);
        }
        if (nextMatchIteratorMainPos < Integer.MAX_VALUE) {
            newMainStart = Math.max(newMainStart, nextMatchIteratorMainPos - (int)(0.5*(graphSectorWidth)));
        }
        // From the second window on, when no ROI remains between the new start and the window end,
        // the start jumps to 2.5 sectors before the next ROI. When no ROI remains at all it jumps
        // to MAX_VALUE.
        if (roiIterator != null && graph.getLength() > 0) {
            // Setup next region if necessary
            boolean hasGraphMoreRois = newMainStart < graph.getMainEnd() && graph.isRoi(newMainStart, graph.getMainEnd());
            if (!hasGraphMoreRois) {
                if (roiIterator.hasNext()) {
                    int nextRoiIteratorMainPos = roiIterator.next().getFirstPos().getMin();
                    roiIterator.previous();
                    newMainStart = Math.max(newMainStart, nextRoiIteratorMainPos - (int)(2.5*(graphSectorWidth)));
                } else {
                    newMainStart =  Integer.MAX_VALUE;
                }
            }
        }
        // Keeps the start inside the main sequence, including after the MAX_VALUE jump above.
        newMainStart = Math.min(newMainStart, graph.getMainLength() - 1);
        return newMainStart;
    }

    /** returns true if the graph capacity and graphSectorWidth were increased */
    private boolean ensureGraphCapacity(Match match) {
        // The padded span is compared with the sector width. Growth requests three spans, and the
        // width is then re-read from the graph's actual capacity: a span of 100 against width 42
        // requests capacity 300.
        int matchLength = match.getMainEndWithSuffix() - match.getMainStartWithPrefix();
        int requiredGraphSectorWidth = matchLength;
        if (requiredGraphSectorWidth <= graphSectorWidth) {
            return false;
        }
        graph.ensureCapacity(requiredGraphSectorWidth * WINDOW_MULTIPLIER);
        graphSectorWidth = getGraphSectorWidth();
        return true;
    }

    private int getGraphSectorWidth() {
        return graph.getCapacity() / WINDOW_MULTIPLIER;
    }

    /**
     * An ROI that runs past the window end is added here and also stepped back, so the next window
     * adds it again.
     */
    private void buildRois() {
        if (roiIterator == null) {
            return;
        }
        while (roiIterator.hasNext()) {
            SimpleInterval roi = roiIterator.next();
            int roiMainStart = roi.getFirstPos().getMin();
            int roiMainEnd = roi.getLastPos().getMax();
            if (roiMainEnd <= graph.getMainStart()) {
                continue; // ROI resolved - go to next one
            }
            if (roiMainStart >= graph.getMainEnd()) {
                roiIterator.previous(); // re-allow the ROI to be used in the next repetition
                break; // graph is kept filled from current MainStart to current MainEnd. Recycle graph.
            }
            graph.addRoi(roi);
            if (roiMainEnd < graph.getMainEnd()) {
                continue; // ROI resolved - go to next one
            }
            roiIterator.previous(); // re-allow the ROI to be used in the next repetition
            break; // graph is kept filled from current MainStart to current MainEnd. Recycle graph.
        }
    }

    private void buildVariants() {
        if (variantIterator == null) {
            return;
        }
        while (variantIterator.hasNext()) {
            Variant variant = variantIterator.peek();
            // The variant span is padded by one position on each side: start 100 and end 100 give
            // 99..101, a length of 2 compared with the max extrinsic variant length.
            int variantMainStart = variant.getSequenceAlteration().getStart()-1;
            int variantMainEnd = variant.getSequenceAlteration().getEnd()+1;
            int variantLength = variantMainEnd - variantMainStart;
            if (variantLength > parameters.getMaxExtrinsicVariantLength()) {
                variantIterator.next();
                builderVariantCounts.incrementTotal();
                continue;
            }
            // On a circular main, variants whose padded end passes the main length are dropped.
            if (graph.isMainCircular() && graph.getMainLength() < variantMainEnd) {
                variantIterator.next();
                builderVariantCounts.incrementTotal();
                continue;
            }
            // Boundaries are narrowed before the start check, so a variant straddling the window
            // start still raises the aligner minimum even though it is not added.
            updateAlignerBoundaries(variantMainStart, variantMainEnd);
            if (variantMainStart < graph.getMainStart()) {
                variantIterator.next();
                builderVariantCounts.incrementTotal();
                continue;
            }
            // The variant was only peeked, so one crossing the window end stays on the iterator
            // for the next window.
            if (variantMainEnd > graph.getMainEnd()) {
                break; // graph is kept filled from current MainStart to current MainEnd. Recycle graph.
            }
            variantIterator.next();
            builderVariantCounts.incrementTotal();
            // Total counts every variant consumed; processed counts only those the graph accepted.
            if (graph.addExtrinsicVariant(variant)) {
                builderVariantCounts.incrementProcessed();
            }
        }
    }

    /**
     * Repeats over all lists until none grows the graph, because growth while handling a later
     * list widens the window for lists that already stopped at the old end.
     */
    private void buildMatches() {
        boolean graphGrown = true;
        while (graphGrown) {
            graphGrown = false;
            for (MatchIterator matchIterator : builderMatchIterators) {
                graphGrown |= processMatchesFromSingleAlignment(matchIterator);
            }
        }
    }

    private boolean processMatchesFromSingleAlignment(MatchIterator matchIterator){
        boolean graphGrown = false;
        while (matchIterator.hasNext()) {
            Match match = matchIterator.peek();
            if (!isCompatibleMatch(match)) {
                matchIterator.next();
                builderMatchCounts.incrementTotal();
                continue; // continue since other Matches may be compatible
            }
            // narrow the aligner boundaries for matches crossing the graph edges
            updateAlignerBoundaries(match.getMainStartWithOffset(), match.getMainEnd());
            if (match.getMainStartWithOffset() < graph.getMainStart()) {
                matchIterator.next();
                builderMatchCounts.incrementTotal();
                continue; // continue since other Matches may be compatible
            }
            // After growth, ROIs and variants are loaded for the widened range. The maximum is
            // reset and then recomputed from this match only, which drops limits set against the
            // old window end.
            if (ensureGraphCapacity(match)){
                buildRois();
                buildVariants();
                alignerMaxMainPosition = Integer.MAX_VALUE;
                updateAlignerBoundaries(match.getMainStartWithOffset(), match.getMainEnd());
                graphGrown = true;
            }
            // A match crossing the window end is only peeked, so it stays on the cursor.
            if (match.getMainEnd() > graph.getMainEnd()) {
                break; // graph is kept filled from current MainStart to current MainEnd. Recycle graph.
            }
            matchIterator.next();
            builderMatchCounts.incrementTotal();
            graph.addMatch(match);
            builderMatchCounts.incrementProcessed();
        }
        return graphGrown;
    }

    /**
     * Items crossing the window start raise the minimum to their end, and items crossing the
     * window end lower the maximum to one before their start. Example: window start 1000 and an
     * item 990..1010 set the minimum to at least 1010.
     */
    private void updateAlignerBoundaries(int builderItemMainStart, int builderItemMainEnd) {
        if (builderItemMainStart < graph.getMainStart() &&
                graph.getMainStart() < builderItemMainEnd){
            alignerMinMainPosition = Math.max(alignerMinMainPosition, builderItemMainEnd);
        }
        if (builderItemMainStart < graph.getMainEnd() &&
                graph.getMainEnd() < builderItemMainEnd){
            alignerMaxMainPosition = Math.min(alignerMaxMainPosition, builderItemMainStart - 1);
        }
    }

    /** Realigns the matches of each alignment; each matchCollector is flushed right after its alignment is done. */
    private void realignMatches() throws InterruptedException, AlgoException {
        // Lists are processed one after another, and the same AsyncRealigner object is used again
        // in every window after reinitialize.
        for (int i = 0; i < matchLists.length; i++){
            AsyncMapper.executeMapper(asyncRealigners[i]);
            asyncRealigners[i].reinitialize();
            matchCollectors[i].flush(false);
        }
    }

    /** Realigns the matches of a single alignment in parallel against the graph and hands them to its collector. */
    private final class AsyncRealigner extends AsyncMapper<Match, Void, Void> {
        private static final long serialVersionUID = 2336238471388015254L;
        private final MatchIterator matchIterator;
        private final MatchCollector matchCollector;
        private boolean skipMapping = false;

        public AsyncRealigner(MatchIterator matchIterator, MatchCollector matchCollector) throws AlgoException, InterruptedException {
            // Parallelism follows the pool returned by getPool.
            super(getPool().getParallelism());
            this.matchIterator = matchIterator;
            this.matchCollector = matchCollector;
        }

        @Override
        public Match nextInput(Void x) throws InterruptedException {
            activity.checkStop();
            if (matchIterator.hasNext()){
                Match match = matchIterator.peek();
                skipMapping = !isCompatibleMatch(match)
                        || match.getMainStartWithOffset() < alignerMinMainPosition
                        || match.getMainStartWithOffset() < graph.getMainStart();
                if (skipMapping) {
                    matchIterator.next();
                    alignerMatchCounts.incrementTotal();
                    return match;
                }
                if (match.getMainEndWithSuffix() > alignerMaxMainPosition
                    || match.getMainEndWithSuffix() > graph.getMainEnd()) {
                    return null; // left for a later graph window
                }
                matchIterator.next();
                alignerMatchCounts.incrementTotal();
                alignerMatchCounts.incrementProcessed();
                return match;
            } else {
                return null;
            }
        }

        @Override
        public boolean skipMapping(Match input, Void mapper) {
            return skipMapping;
        }

        @Override
        public Void mapAsync(Match input, Void mapper) {
            // computeIfAbsent gives each worker thread its own Aligner, reused across matches and
            // windows until calculate clears the map. The result lives in the Match itself, which
            // consume then reads, not in the Void output.
            Aligner aligner = THREAD_LOCAL_ALIGNER.computeIfAbsent(Thread.currentThread(),
                    key -> new Aligner(parameters.isForceVariantsEnabled(), parameters.allowInsertionMismatches(),
                            strictGuidanceMode));
            aligner.realign(input, graph, isFirstPass);
            return null;
        }

        @Override
        public void consume(Match input, Void mapper, Void output) throws InterruptedException {
            activity.checkStop();
            alignerReadCounts.addTotal(input.getChildCount());
            alignerReadCounts.addProcessed(input.getProcessedChildrenCount());
            alignerReadCounts.addSucceeded(input.getRealignedChildrenCount());
            alignerUendCounts.addTotal(input.getTotalUendCount());
            alignerUendCounts.addProcessed(input.getProcessedUendCount());
            alignerUendCounts.addSucceeded(input.getRealignedUendCount());
            matchCollector.add(input);
        }
    }

    /**
     * A match is incompatible if the main match region is (a) larger than MAX_READ_SPAN_LENGTH, (b) extends beyond
     * the main sequence, (c) has an unaligned end at an end of the main sequence, or (d) is not fully contained in
     * the main sequence when having padding.
     * @param match the match to check compatibility with
     * @return true if the match is compatible
     */
    private boolean isCompatibleMatch(Match match) {
        // Uses the unpadded span; the padded span is checked against the main bounds further down.
        if (match.getMainEnd() - match.getMainStart() > MAX_READ_SPAN_LENGTH) {
            return false; // filter reads spanning more than MAX_READ_SPAN_LENGTH
        }
        if (match.getMainEnd() > graph.getMainLength()){
            return false; // filter reads ending beyond the main length
        }
        if (match.getMainStart() == 0 && match.getMatchStartOffset() > 0){
            return false; // read aligned with unaligned start at main Start
        }
        if (match.getMainEnd() == graph.getMainLength() && match.getMatchEndOffset() > 0){
            return false; // read aligned with unaligned end at main end
        }
        if (match.getMainEndWithSuffix() > graph.getMainLength() || match.getMainStartWithPrefix() < 0){
            return false; // filter reads whose padded span is not contained in the main sequence
        } else {
            return true;
        }
    }
}
