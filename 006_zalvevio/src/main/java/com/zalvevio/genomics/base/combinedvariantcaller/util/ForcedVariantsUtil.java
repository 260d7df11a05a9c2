/*
 * Answers whether a position on a given mapping must be reported even when it matches the
 * reference, and tags variants with an annotation for that case. A factory either gives a shared
 * instance that never forces anything or builds per-chromosome position sets from a feature track.
 * In those sets, ordinary positions are stored as-is and zero-length regions, which are gaps
 * between bases, are stored as the bitwise complement of their position, so the two kinds cannot
 * collide.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.util;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ForcedVariantsUtil {
    /**
     * The annotation key whose presence marks a variant as forced.
     */
    private static final String FORCED_VARIANT_ANNOTATION = "forcedReferenceReporting";

    public static ForcedVariantsPositions createNoForcedPositions() {
        return NoForcedVariantPositions.INSTANCE;
    }

    public static ForcedVariantsPositions createForcedPositionsFromTrack(FeatureTrack track) {
        return new ForcedVariantsPositionsImpl(track);
    }

    public interface ForcedVariantsPositions {

        boolean isForcedPosition(int mappingIndex, byte consensusSymbol, int position);
    }

    private static final class NoForcedVariantPositions implements ForcedVariantsPositions {

        static final NoForcedVariantPositions INSTANCE = new NoForcedVariantPositions();

        @Override
        public boolean isForcedPosition(int mappingIndex, byte consensusSymbol, int position) {
            return false;
        }
    }

    private static final class ForcedVariantsPositionsImpl implements ForcedVariantsPositions {

        /**
         * Indexed in the genome's chromosome order, and isForcedPosition looks these sets up by
         * mappingIndex.
         */
        private final List<Set<Integer>> forcedReferencingLists = new ArrayList<>();

        private ForcedVariantsPositionsImpl(FeatureTrack ft) {
            for (Chromosome chr : ft.getGenome().getChromosomes()) {
                Set<Integer> chrSet = new HashSet<>();
                forcedReferencingLists.add(chrSet);
                FeatureTracklet ftl = ft.getTracklet(chr);
                TrackCursor<Feature> cursor = ftl.getCursor();
                while (cursor.hasNext()) {
                    Feature f = (Feature) cursor.next().get();
                    Region r = f.getRegion();
                    // A region whose first and last positions coincide is stored as a gap point,
                    // for example position 5 becomes ~5 = -6.
                    if (r.getFirstPos().getMin() == r.getLastPos().getMax()) {
                        int gapPosition = gapPosition(r.getFirstPos().getMin());
                        chrSet.add(gapPosition);
                    } else {
                        // The range runs from the first position inclusive to the last position's
                        // maximum exclusive.
                        for (int i = r.getFirstPos().getMin(); i < r.getLastPos().getMax(); i++) {
                            chrSet.add(i);
                        }
                    }
                }
            }
        }

        @Override
        public boolean isForcedPosition(int mappingIndex, byte consensusSymbol, int position) {
            // mappingIndex must be below the number of chromosomes, otherwise the list lookup
            // throws.
            Set<Integer> forcedPositions = forcedReferencingLists.get(mappingIndex);
            boolean forced;

            // -1 is the gap symbol
            if (consensusSymbol == -1) {
                int gapPosition = gapPosition(position);
                // Gap lookups use the complemented key, so a gap at 5 matches only a zero-length
                // region at 5 and not a feature covering base 5.
                forced = forcedPositions.contains(gapPosition);
            } else {
                forced = forcedPositions.contains(position);
            }

            return forced;
        }

    }

    private static int gapPosition(int position) {
        return ~position;
    }

    public static boolean isForcedVariant(MappingVariant variant) {
        // Any stored value under the key counts, so the value itself is never checked.
        return variant.getAnnotation(FORCED_VARIANT_ANNOTATION).length > 0;
    }

    public static void markAsForcedVariant(MappingVariant variant) {
        variant.addAnnotation(FORCED_VARIANT_ANNOTATION, true);
    }

    public static void unmarkAsForcedVariant(MappingVariant variant) {
        variant.removeAnnotation(FORCED_VARIANT_ANNOTATION);
    }
}
