/*
 * Collects evidence for gene fusions as ordered pairs of (base breakpoint key, unaligned-end
 * breakpoint key), then turns the surviving pairs into a Fusions result. Callers register base
 * breakpoints and unaligned-end builders, count reads per pair and flag pairs with the record*
 * methods. They then call finish exactly once at the end. finish first freezes the unaligned
 * builders into breakpoints and only then walks the counted pairs in first-counted order. Each
 * pair is filtered by the flags and settings, and a Fusion is built carrying both the pair's own
 * count and its mirror pair's count.
 */
package com.zalvevio.genomics.base.algo.fusion.fusion;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.genomics.base.fusion.util.BreakPointPosition;
import com.zalvevio.api.genomics.genomics.base.fusion.util.Transcript;
import com.zalvevio.genomics.base.algo.fusion.algo.FusionGeneSettings;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPointBuilder;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPointKey;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.FusionsAndUnalignedEndsBuilderCommon;
import com.zalvevio.genomics.base.algo.fusion.ue.UnalignedEnds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;

/**
 * We remember the counts associated with a pair of breakpoints.
 */
class FusionsBuilder extends FusionsAndUnalignedEndsBuilderCommon {

    /**
     * Base breakpoints by key, filled by recordBaseBreakPointsFromUnalignedEnds. Every base key
     * later passed to countBreakPointCrossingRead must be present here when finish runs, or
     * getBaseBreakPoint throws.
     */
    private final Map<BreakPointKey, BreakPoint> baseBreakPoints = new HashMap<>();

    /**
     * Read counts per ordered pair, so (A,B) and (B,A) are counted separately. Insertion order is
     * kept, which fixes the order of the built fusions and decides which of two mirror pairs is
     * emitted: the one counted first.
     */
    private final Map<Pair<BreakPointKey, BreakPointKey>, MutableInt> breakPointPairsWithCount = new LinkedHashMap<>();

    /**
     * Pairs listed here are dropped from the result in either orientation.
     */
    private final Set<Pair<BreakPointKey, BreakPointKey>> breakPointPairsWithNeighbourExons = new HashSet<>();

    /**
     * Pairs listed here are dropped in either orientation, but only while
     * FusionGeneSettings.isExcludeSameGeneFusionsBackwards() is on.
     */
    private final Set<Pair<BreakPointKey, BreakPointKey>> breakPointPairsWithBackwardFusions = new HashSet<>();

    private final Set<Pair<BreakPointKey, BreakPointKey>> breakPointPairsWithSameTranscriptFusions = new HashSet<>();

    /**
     * Pairs listed here are dropped only in the exact (base, unaligned) orientation they were
     * recorded in.
     */
    private final Set<Pair<BreakPointKey, BreakPointKey>> breakPointPairsWithOverlappingGenesFusions = new HashSet<>();

    /**
     * When false, a pair is dropped if both of its breakpoints report isExotic().
     */
    private final boolean allowNovelExonBoundariesInBothGenes;

    /**
     * Stays null until finish calls buildUnalignedBreakPoints; getUnalignedBreakPoint throws while
     * it is null.
     */
    private Map<BreakPointKey, BreakPoint> unalignedBreakPoints;


    public FusionsBuilder(final Optional<SequenceComplexityEvaluator> complexityEvaluator,
                          final boolean allowNovelExonBoundariesInBothGenes) {
        super(complexityEvaluator);
        this.allowNovelExonBoundariesInBothGenes = allowNovelExonBoundariesInBothGenes;
    }


    public void addUnalignedEndBreakPointIfNotExists(final BreakPointKey unalignedEndBreakPointKey, final int breakPoint,
                                              final TrackItem<Feature> feature,
                                              final BreakPointPosition breakPointPosition) {
        super.addBreakPointIfNotExists(unalignedEndBreakPointKey, breakPoint, feature, breakPointPosition);
    }

    /**
     * A base breakpoint whose key is already present replaces the earlier entry.
     */
    public void recordBaseBreakPointsFromUnalignedEnds(final UnalignedEnds unalignedEnds) {
        Collection<BreakPoint> bbps = unalignedEnds.getBaseBreakPoints();
        for (BreakPoint baseBreakPoint : bbps) {
            BreakPointKey baseBreakPointKey = baseBreakPoint.getBreakPointKey();
            baseBreakPoints.put(baseBreakPointKey, baseBreakPoint);
        }
    }

    /**
     * The counter is created at zero on first sight of the pair and then incremented. For example,
     * two calls with (A,B) and one with (B,A) give the (A,B) fusion a readCount of 2 and an
     * opposite-direction count of 1. The (B,A) pair is then skipped as a mirror.
     */
    public void countBreakPointCrossingRead(final BreakPointKey baseBreakPointKey, final BreakPointKey unalignedEndBreakPointKey) {
        Pair<BreakPointKey, BreakPointKey> key = Pair.of(baseBreakPointKey, unalignedEndBreakPointKey);
        MutableInt readCount = breakPointPairsWithCount.get(key);
        if (readCount == null) {
            readCount = new MutableInt(0);
            breakPointPairsWithCount.put(key, readCount);
        }
        readCount.increment();
    }

    public void recordNeighbourExons(final BreakPointKey baseBreakPointKey, final BreakPointKey unalignedEndBreakPointKey) {
        Pair<BreakPointKey, BreakPointKey> key = Pair.of(baseBreakPointKey, unalignedEndBreakPointKey);
        if (!breakPointPairsWithNeighbourExons.contains(key)) {
            breakPointPairsWithNeighbourExons.add(key);
        }
    }

    public void recordBackwardFusion(final BreakPointKey baseBreakPointKey, final BreakPointKey unalignedEndBreakPointKey) {
        Pair<BreakPointKey, BreakPointKey> key = Pair.of(baseBreakPointKey, unalignedEndBreakPointKey);
        if (!breakPointPairsWithBackwardFusions.contains(key)) {
            breakPointPairsWithBackwardFusions.add(key);
        }
    }

    public void recordSameTranscriptFusion(final BreakPointKey baseBreakPointKey, final BreakPointKey unalignedEndBreakPointKey) {
        Pair<BreakPointKey, BreakPointKey> key = Pair.of(baseBreakPointKey, unalignedEndBreakPointKey);
        if (!breakPointPairsWithSameTranscriptFusions.contains(key)) {
            breakPointPairsWithSameTranscriptFusions.add(key);
        }
    }

    public void recordOverlappingGenesFusion(final BreakPointKey baseBreakPointKey, final BreakPointKey unalignedEndBreakPointKey) {
        Pair<BreakPointKey, BreakPointKey> key = Pair.of(baseBreakPointKey, unalignedEndBreakPointKey);
        if (!breakPointPairsWithOverlappingGenesFusions.contains(key)) {
            breakPointPairsWithOverlappingGenesFusions.add(key);
        }
    }

    /**
     * Throws IllegalStateException unless the superclass map already holds a builder for this key.
     */
    public void recordUnalignedTranscript(final BreakPointKey unalignedEndBreakPointKey, final Transcript ts) {
        BreakPointBuilder bpb = getUnalignedBreakPointBuilder(unalignedEndBreakPointKey);
        bpb.addTranscript(ts);
    }

    public void recordOverlappingTranscript(final BreakPointKey unalignedEndBreakPointKey, final Transcript ts) {
        BreakPointBuilder bpb = getUnalignedBreakPointBuilder(unalignedEndBreakPointKey);
        bpb.addOverlappingTranscript(ts);
    }

    /**
     * The order matters: buildFusions resolves unaligned keys through unalignedBreakPoints, which
     * is null before buildUnalignedBreakPoints runs.
     */
    public Fusions finish() {
        buildUnalignedBreakPoints();
        Fusions fusions = buildFusions();
        return fusions;
    }

    /**
     * Finishes every unaligned builder. Results identical to the
     * BreakPointBuilder.DISCARD_BREAKPOINT sentinel are left out of the map.
     */
    private void buildUnalignedBreakPoints() {
        Map<BreakPointKey, BreakPoint> result = new HashMap<>(getUnalignedKeyToBreakPointBuilder().size());
        for (Map.Entry<BreakPointKey, BreakPointBuilder> entry : getUnalignedKeyToBreakPointBuilder().entrySet()) {
            BreakPointKey key = entry.getKey();
            BreakPointBuilder bpb = entry.getValue();
            BreakPoint bp = bpb.finish();
            if (bp != BreakPointBuilder.DISCARD_BREAKPOINT) {
                result.put(key, bp);
            }
        }
        this.unalignedBreakPoints = result;
    }

    /**
     * Each counted pair passes a chain of filters: exotic on both sides, same gene, mirror already
     * emitted, neighbour exons, backward fusion and overlapping genes. Only pairs that pass all of
     * them become a Fusion. Both breakpoint lookups throw IllegalStateException if a key has no
     * breakpoint.
     */
    private Fusions buildFusions() {
        Collection<Fusion> fusions = new ArrayList<>();
        Set<Pair<BreakPointKey, BreakPointKey>> fusionCreated = new HashSet<>();
        Set<Map.Entry<Pair<BreakPointKey, BreakPointKey>, MutableInt>> breakPointPairsWithCountEntrySet = breakPointPairsWithCount.entrySet();
        for (Map.Entry<Pair<BreakPointKey, BreakPointKey>, MutableInt> baseKeyAndUnalignedKeyToReadCount : breakPointPairsWithCountEntrySet) {
            BreakPointKey baseBreakPointKey = baseKeyAndUnalignedKeyToReadCount.getKey().getLeft();
            BreakPointKey unalignedBreakPointKey = baseKeyAndUnalignedKeyToReadCount.getKey().getRight();

            BreakPoint baseBreakPoint = getBaseBreakPoint(baseBreakPointKey);
            BreakPoint unalignedBreakPoint = getUnalignedBreakPoint(unalignedBreakPointKey);
            // With the flag off, a pair is kept if at most one side is exotic.
            if (!allowNovelExonBoundariesInBothGenes && baseBreakPoint.isExotic() && unalignedBreakPoint.isExotic()) {
                continue;
            }

            // A global setting, read anew for each pair.
            if (FusionGeneSettings.isExcludeSameGeneFusions()) {
                boolean sameGeneFusion = baseBreakPoint.isSameGeneAs(unalignedBreakPoint);
                if (sameGeneFusion) {
                    continue;
                }
            }

            // fusionCreated holds only emitted (base, unaligned) pairs, so this skips a pair whose
            // mirror was already turned into a fusion earlier in the iteration.
            Pair<BreakPointKey, BreakPointKey> unalignedAndBase = Pair.of(unalignedBreakPointKey, baseBreakPointKey);
            if (fusionCreated.contains(unalignedAndBase)) {
                continue;
            }

            Pair<BreakPointKey, BreakPointKey> baseAndUnaligned = Pair.of(baseBreakPointKey, unalignedBreakPointKey);
            // Neighbour-exon flags are checked in both orientations.
            if (breakPointPairsWithNeighbourExons.contains(baseAndUnaligned)) {
                continue;
            }
            if (breakPointPairsWithNeighbourExons.contains(unalignedAndBase)) {
                continue;
            }

            if (FusionGeneSettings.isExcludeSameGeneFusionsBackwards()) {
                if (breakPointPairsWithBackwardFusions.contains(baseAndUnaligned)) {
                    continue;
                }
                if (breakPointPairsWithBackwardFusions.contains(unalignedAndBase)) {
                    continue;
                }
            }

            // Unlike the checks above, only the recorded orientation is tested here.
            if (breakPointPairsWithOverlappingGenesFusions.contains(baseAndUnaligned)) {
                continue;
            }

            int readCount = baseKeyAndUnalignedKeyToReadCount.getValue().intValue();
            // The mirror pair's count is attached instead of a second fusion being emitted for it.
            int readCountOppositeDirection = getReadCountOppositeDirection(baseBreakPointKey, unalignedBreakPointKey);
            Fusion fusion = new Fusion(baseBreakPoint, unalignedBreakPoint, readCount, readCountOppositeDirection);
            fusions.add(fusion);
            // Recording the emitted orientation lets the mirror check above reject (unaligned,
            // base) later.
            fusionCreated.add(baseAndUnaligned);
        }
        return new Fusions(fusions);
    }

    /**
     * Exposes the superclass's builder map, whose entries are keyed by unaligned-end breakpoint
     * key.
     */
    private Map<BreakPointKey, BreakPointBuilder> getUnalignedKeyToBreakPointBuilder() {
        return super.keyToBreakPointBuilder;
    }

    /**
     * Looks up the count of the reversed pair, and returns 0 when that pair was never counted.
     */
    private int getReadCountOppositeDirection(final BreakPointKey baseBreakPointKey, final BreakPointKey unalignedBreakPointKey) {
        MutableInt readCount = breakPointPairsWithCount.get(Pair.of(unalignedBreakPointKey, baseBreakPointKey));
        if (readCount == null) {
            return 0;
        }
        return readCount.intValue();
    }

    private BreakPoint getBaseBreakPoint(final BreakPointKey baseBreakPointKey) {
        BreakPoint bp = baseBreakPoints.get(baseBreakPointKey);
        if (bp == null) {
            throw new IllegalStateException("No base breakpoint for " + baseBreakPointKey);
        }
        return bp;
    }

    private BreakPointBuilder getUnalignedBreakPointBuilder(final BreakPointKey unalignedEndBreakPointKey) {
        BreakPointBuilder bpb = getUnalignedKeyToBreakPointBuilder().get(unalignedEndBreakPointKey);
        if (bpb == null) {
            throw new IllegalStateException("No unaligned breakpoint builder for " + unalignedEndBreakPointKey);
        }
        return bpb;
    }

    /**
     * Fails if finish has not yet built the breakpoints, or if the key's builder was discarded or
     * never existed.
     */
    private BreakPoint getUnalignedBreakPoint(final BreakPointKey unalignedEndBreakPointKey) {
        if (unalignedBreakPoints == null) {
            throw new IllegalStateException("Unaligned breakpoints have not been built yet");
        }
        BreakPoint bp = unalignedBreakPoints.get(unalignedEndBreakPointKey);
        if (bp == null) {
            throw new IllegalStateException("No unaligned breakpoints for " + unalignedEndBreakPointKey);
        }
        return bp;
    }

}
