package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.SynchronousExecutor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Looks up primers by strand and PrimerId, and searches the primer tracklet near read starts and
 * ends.
 */
public class PrimerSearch {
    private final FeatureTracklet primerTracklet;
    /**
     * Minimum share of a primer's region size that must lie on the trimmed side of the read start
     * for the primer to count as a hit.
     */
    private double requiredOverlapWithPrimerFraction;
    private final Map<Region.Strand, Map<Object, Feature>> primerId2Primer = new HashMap<>();

    public PrimerSearch(FeatureTracklet primerTracklet, double requiredOverlapWithPrimerFraction) {
        this.primerTracklet = primerTracklet;
        this.requiredOverlapWithPrimerFraction = requiredOverlapWithPrimerFraction;
        createPrimerMap();
    }

    private void createPrimerMap() {
        TrackCursor<Feature> cursor = primerTracklet.getCursor();
        // Populate each strand
        primerId2Primer.put(Region.Strand.PLUS, new HashMap<Object, Feature>());
        // Both strands are seeded so that later get(strand) calls never return null.
        primerId2Primer.put(Region.Strand.MINUS, new HashMap<Object, Feature>());

        while (cursor.hasNext()) {
            TrackItem<Feature> trackItem = cursor.next();
            Feature feature = trackItem.get();
            Object primerId = getPrimerId(feature);
            Region.Strand strand = checkStrand(feature);

            Map<Object, Feature> strandMap = primerId2Primer.get(strand);
            // Ids must be unique within a strand. The same id may appear once on each strand,
            // which is how getMate pairs them.
            if (strandMap.get(primerId) != null) {
                throw new IllegalArgumentException(String.format("Two primers '%s' and '%s' with the same id '%s' was found on the '%s' strand", strandMap.get(primerId), feature, primerId, strand));
            }
            strandMap.put(primerId, feature);
        }
    }

    private Object getPrimerId(Feature feature) {
        Object[] annotations = feature.getAnnotation("PrimerId");
        if (annotations.length != 1) {
            throw new IllegalArgumentException(String.format("All primer dimers in the parameter track are required to have exacly one annotation named: %s, but we detected one with the following annotations: '%s'", "PrimerId", Arrays.toString(annotations)));
        }
        Object primerId = annotations[0];
        return primerId;
    }

    /**
     * Get the mate feature (the same primer, just the other strand)
     *
     * @param source the primer to find the mate of
     * @return the mate primer, or null if there is none
     */
    public Feature getMate(Feature source) {
        // Returns null when no primer with the same id exists on the other strand.
        Region.Strand mateStrand = getOppositeStrand(source);
        return primerId2Primer.get(mateStrand).get(getPrimerId(source));
    }

    private Region.Strand getOppositeStrand(Feature feature) {
        Region.Strand strand = checkStrand(feature);
        return strand == Region.Strand.PLUS ? Region.Strand.MINUS : Region.Strand.PLUS;
    }

    private Region.Strand checkStrand(Feature feature) {
        Region.Strand strand = feature.getRegion().getStrand();
        if (strand != Region.Strand.PLUS && strand != Region.Strand.MINUS) {
            throw new IllegalArgumentException(String.format("All features are expected to be on the plus or minus strand, but we detected one that isn't: '%s'", feature.getRegion()));
        }
        return strand;
    }

    /**
     * Search the primer track near the read end index (the index just outside the read)
     * for a primer with the given id.
     */
    protected Feature searchForPrimerEndFeature(LocalCursor cursor, Object primerId) {
        boolean forward = !cursor.matchIsReversed();
        // The direction is inverted here. For a non-reversed read, the search looks back from the
        // end index and only among minus-strand primers.
        return searchForPrimerEndFeature(PrimerTrimTools.getReadEndIndex(cursor), primerId, !forward);
    }

    protected Feature searchForPrimerEndFeature(int readEndIndex, Object id, boolean forward) {
        // The window reaches 10 positions to one side. For example, with readEndIndex 100 it is
        // 100..110 when forward and 90..100 otherwise.
        int extendSearch = 10;
        int from = readEndIndex;
        int to = readEndIndex;
        if (forward) {
            to += extendSearch;
        } else {
            from -= extendSearch;
        }

        List<Feature> primerHits = getPrimerSessionHits(from, to, forward);
        for (Feature primer : primerHits) {
            // createPrimerMap already required exactly one PrimerId on every primer in the
            // tracklet, so index 0 exists.
            if (id.equals(primer.getAnnotation("PrimerId")[0])) {
                return primer;
            }
        }
        return null;
    }

    /**
     * Return a list of primers that start in a region of interest walking in a forward direction...
     * <pre>
     *     0-1-2-3-4-5-6-7-...
     *      Reference
     *      ...1-2-3-4-5-6-7
     *       fwd read / rev read
     * </pre>
     * My notion of the start of a read is the 0 index in the forward sense.
     * The primer end must occur somewhere before the actual index of interest
     * <pre>
     * ...------> fwd read
     *    ...1-2-3-4-5-6-7
     *       |     ^
     *  ok to discard the last index in the primer
     *
     *             <----... rev read
     *       3-4-5-6-7...
     *         |   ^
     * ok to discard the first index in the primer
     * </pre>
     */
    protected List<Feature> getPrimerStartFeatures(LocalCursor cursor) {
        boolean forward = !cursor.matchIsReversed();
        return getPrimerFeatures(PrimerTrimTools.getReadStartIndex(cursor), forward);
    }

    protected List<Feature> getPrimerFeatures(int readStartIndex, boolean forward) {
        // Fetches only primers near the read start, one position on either side.
        List<Feature> primerHits = getPrimerSessionHits(readStartIndex - 1, readStartIndex + 1, forward);
        Iterator<Feature> iterator = primerHits.iterator();
        while (iterator.hasNext()) {
            Feature primer = iterator.next();
            int primerMax = PrimerTrimTools.getMaxPos(primer);
            int primerMin = PrimerTrimTools.getMinPos(primer);
            // A contained primer will be made uncontained if all of it is trimmed.
            // Enforce a minimum trim size
            if (primerMin <= readStartIndex && readStartIndex <= primerMax) {
                int edge = forward ? primerMax : primerMin;
                if (readStartIndex == edge) {
                    // No trimming because no primer is left
                    iterator.remove();
                    continue;
                }

                int hitSize = Math.abs(edge - readStartIndex);
                double overlapFraction = (double) hitSize / primer.getRegion().getSize();
                if (overlapFraction < requiredOverlapWithPrimerFraction) {
                    iterator.remove();
                }
            } else {
                iterator.remove();
            }
        }
        return primerHits;
    }

    List<Feature> getPrimerSessionHits(int fromIndex, int toIndex, boolean forward) {
        // primer track is in the same coordinates as the reference
        // A reverse read cluster will have the pos of its read start in the reverse frame
        List<Feature> hits = new ArrayList<>(2);

        // A new synchronous session is opened on every call.
        TrackSession<?> session = primerTracklet.createTrackSession(SynchronousExecutor.INSTANCE, Granularity.ONE);
        Iterator<Feature> featureIterator;
        try {
            featureIterator = (Iterator) session.getData(fromIndex, toIndex, NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            // NullActivity cannot be cancelled, so an interrupt here is treated as an illegal
            // state.
            throw new IllegalStateException("It should not be possible to interrupt a NullActivity");
        }
        while (featureIterator.hasNext()) {
            Feature currentFeature = featureIterator.next();
            int primerMin = PrimerTrimTools.getMinPos(currentFeature);
            // Every feature after the first one starting past toIndex is skipped, so this expects
            // features in ascending start order.
            if (toIndex < primerMin) {
                break;
            } else {
                // The alignment is in strand of hit
                Region.Strand strand = forward ? Region.Strand.PLUS : Region.Strand.MINUS;
                Region.Strand currentStrand = currentFeature.getRegion().getStrand();
                if (strand != currentStrand) {
                    continue;
                }
                hits.add(currentFeature);
            }
        }
        return hits;
    }
}
