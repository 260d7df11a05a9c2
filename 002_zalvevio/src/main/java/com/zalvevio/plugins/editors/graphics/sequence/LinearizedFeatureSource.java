/*
 * Wraps a FeatureSource so that features whose region RegionTools.getLinearized changes come out
 * as two separate part features, and maps those parts back to the whole. The constructor finds
 * such features once and records them in three maps. The iterators replace a recorded feature with
 * those of its parts that have an interesting bound in the requested window, and toOriginalFeature
 * reverses this through the part maps. Types, sorted iteration and most counts are passed straight
 * to the wrapped source.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * See {@link LinearizedFeatureProvider}.
 */

class LinearizedFeatureSource implements FeatureSource {

    private final FeatureSource source;
    /**
     * splitFeatures maps each split feature to its (first, second) parts, and firstPartOwners and
     * secondPartOwners map each part back to its feature; all three are filled only in the
     * constructor.
     */
    private final Map<Feature, Pair<Feature, Feature>> splitFeatures;
    private final Map<Feature, Feature> firstPartOwners, secondPartOwners;

    public LinearizedFeatureSource(FeatureSource source) {
        splitFeatures = new HashMap<Feature, Pair<Feature, Feature>>();
        firstPartOwners = new HashMap<Feature, Feature>();
        secondPartOwners = new HashMap<Feature, Feature>();

        this.source = source;
        int length = source.getLength();
        if (0 < length) {
            // Only features overlapping the window length-1..length, of any type, are examined
            // here.
            Iterator<Feature> itr = source.getFeatureIterator((String) null, length - 1, length);
            while (itr.hasNext()) {
                Feature feature = itr.next();
                Region featureRegion = feature.getRegion();
                // A split is detected by reference: a returned Region that is not the same object
                // as the feature's region counts as split.
                Region reducedRegion = RegionTools.getLinearized(featureRegion, length);
                if (reducedRegion != featureRegion) { // Feature was split
                    // The part of the linearized region within 0..length becomes the first
                    // feature, and the part beyond, shifted down by length, becomes the second;
                    // for example, length 100 and a region 95..105 give 95..100 and 0..5.
                    Region firstPart = reducedRegion.getIntersection(0, length);
                    Region secondPart = reducedRegion.getShifted(-length).getIntersection(0, length);

                    Feature firstFeature = feature.getFeatureWithRegion(firstPart);
                    Feature secondFeature = feature.getFeatureWithRegion(secondPart);

                    firstPartOwners.put(firstFeature, feature);
                    secondPartOwners.put(secondFeature, feature);
                    splitFeatures.put(feature, Pair.
                            of(firstFeature, secondFeature));
                }
            }
        }
    }

    /**
     * Regions that start after 0 and do not end at getLength() are returned without a lookup, and
     * so are features absent from both part maps; otherwise the owning split feature is returned.
     */
    public Feature toOriginalFeature(Feature feature) {
        // Features which appeared complete in the underlying source should
        // just be returned as is
        Region region = feature.getRegion();
        if (0 < region.getFirstPos().getMin() && region.getLastPos().getMax() != getLength())
            return feature;
        Feature split = firstPartOwners.get(feature);
        if (split != null)
            return split;
        split = secondPartOwners.get(feature);
        if (split != null)
            return split;
        return feature;
    }

    @Override
    public int getLength() {
        return source.getLength();
    }

    @Override
    public int getFeatureCount() {
        return source.getFeatureCount() + firstPartOwners.size(); // getFeatureCount() counts both 'split' features seperately
    }

    @Override
    public Set<String> getFeatureTypes() {
        return source.getFeatureTypes(); // splitting preserves type
    }

    @Override
    public Iterator<Feature> getFeatureIterator() {
        // The no-argument and type-only variants cover 0 to the source length with minimum size 0
        // through the four-argument iterator.
        return getFeatureIterator((Set<String>) null, 0, source.getLength(), 0);
    }

    @Override
    public int getFeatureCount(String type) {
        return source.getFeatureCount(type);
    }

    @Override
    public Iterator<Feature> getFeatureIterator(String type) {
        return getFeatureIterator(type == null ? (Set<String>) null : Collections.
                singleton(type), 0, source.getLength(), 0);
    }

    @Override
    public int getFeatureCount(String type, int start, int end) {
        return source.getFeatureCount(type, start, end);
    }

    @Override
    public Iterator<Feature> getFeatureIterator(String type, int start, int end) {
        return getFeatureIterator(type == null ? (Set<String>) null : Collections.
                singleton(type), start, end, 0);
    }

    @Override
    public int getFeatureCount(Set<String> types, int start, int end) {
        return source.getFeatureCount(types, start, end);
    }

    @Override
    public Iterator<Feature> getFeatureIterator(Set<String> types, int start, int end) {
        return getFeatureIterator(types, start, end, 0);
    }

    @Override
    public Iterator<Feature> getFeatureIterator(int start, int end, int minimumFeatureSize) {
        return getFeatureIterator((Set<String>) null, start, end, minimumFeatureSize);
    }

    /**
     * Returns a lazy, read-only iterator over the source's features in the window, in which each
     * split feature is replaced by those parts that have an interesting bound there; a split
     * feature with neither part is skipped.
     */
    @Override
    public Iterator<Feature> getFeatureIterator(final Set<String> types,
                                                final int start, final int end, final int minimumFeatureSize) {
        return new Iterator<Feature>() {
            private final Iterator<Feature> iterator = source.
                getFeatureIterator(types, start, end, minimumFeatureSize);

            private Feature pending;
            // Field initializers run in declaration order, so iterator and pending exist before
            // this first advance() prefetches an element; next stays one element ahead, so hasNext
            // only tests it.
            private Feature next = advance();

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public Feature next() {
                if (next == null)
                    throw new NoSuchElementException();
                Feature result = next;
                next = advance();
                return result;
            }

            // Returns the next element, or null at the end, serving a queued second part before
            // reading further from the source.
            private Feature advance() {
                if (pending != null) {
                    Feature result = pending;
                    pending = null;
                    return result;
                }
                Feature result = null;
                while (iterator.hasNext()) {
                    Feature feature = iterator.next();
                    // Check if a split feature:
                    //  - Clip on both sides: We self-loop
                    // Else
                    //  - Clip on left side: We trim 1st, update candidate
                    //  - Clip on right side: We trim 2nd, update candidate
                    //  - Clip on neither side: We trim either
                    // Else
                    //  - If 1st trimmed, we return and leave 2nd for pending
                    //  - If 2nd trimmed, we return as is
                    Pair<Feature, Feature> pair = splitFeatures.get(feature);
                    if (pair != null) {
                        Feature firstFeature = pair.left();
                        Feature secondFeature = pair.right();
                        if (FeatureTools.hasInterestingBound(firstFeature.
                                getRegion(), start, end, minimumFeatureSize)) {
                            result = firstFeature;
                            if (FeatureTools.hasInterestingBound(secondFeature.
                                    getRegion(), start, end, minimumFeatureSize))
                                pending = secondFeature;
                            // When both parts qualify, the first is returned now and the second on
                            // the next call, so the two stay adjacent.
                            break;
                        } else if (FeatureTools.hasInterestingBound(secondFeature.
                                getRegion(), start, end, minimumFeatureSize)) {
                            result = secondFeature;
                            break;
                        } else
                            continue; // Self loop
                    }
                    result = feature;
                    break;
                }
                return result;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Iterator<Feature> getSortedIterator(String type) {
        // This delegates straight to the source, so sorted iteration yields split features whole,
        // not their parts.
        return source.getSortedIterator(type);
    }

    /**
     * Lets callers skip mapping results through toOriginalFeature when nothing was split.
     */
    public boolean hasSplitFeatures() {
        return !splitFeatures.isEmpty();
    }

}
