/*
 * Decides which genome positions count as covered for forced reference calls, and marks variants
 * with the forcedReferenceReporting annotation. A CoverageTest answers covers for a chromosome
 * index, strand code and position. noFilter gives a test that answers false everywhere. forTrack
 * reads every feature of a FeatureTrack once, up front, into per-chromosome position sets. The
 * set, clear and query methods share only the annotation key, so a variant counts as forced
 * reference while that annotation is present.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ForcedReference implements the handling of forced reference calls. It consists of factory methods to create a
 * coverage test (none, or one backed by a feature track), and utility methods for setting and querying for
 * ForcedReference status on MappingVariant.
 */
public final class ForcedReference {

    public static CoverageTest noFilter() {
        return ForcedReference.NeverCovered.INSTANCE;
    }

    /**
     * All position sets are built in the constructor, so the cost is paid here and covers is only
     * a set lookup.
     */
    public static CoverageTest forTrack(FeatureTrack track) {
        return new ForcedReference.TrackCoverage(track);
    }

    /**
     * True when the annotation lookup returns at least one value, whatever value
     * setForcedReference stored.
     */
    public static boolean isForcedReference(MappingVariant variant) {
        return variant.getAnnotation("forcedReferenceReporting").length > 0;
    }

    public static void setForcedReference(MappingVariant variant) {
        variant.addAnnotation("forcedReferenceReporting", true);
    }

    public static void clearForcedReference(MappingVariant variant) {
        variant.removeAnnotation("forcedReferenceReporting");
    }

    public ForcedReference() {
    }

    public interface CoverageTest {
        boolean covers(int chromosomeIndex, byte strandCode, int position);
    }

    private static final class TrackCoverage implements CoverageTest {
        private final List<Set<Integer>> coveredPositions = new ArrayList<>();

        /**
         * Adds one set per chromosome in the genome's iteration order, so covers expects
         * chromosomeIndex to follow that same order.
         */
        private TrackCoverage(FeatureTrack track) {
            Iterator chromosomeIterator = track.getGenome().getChromosomes().iterator();

            while (chromosomeIterator.hasNext()) {
                Chromosome chromosome = (Chromosome) chromosomeIterator.next();
                Set<Integer> positions = new HashSet<>();
                coveredPositions.add(positions);
                TrackCursor cursor = track.getTracklet(chromosome).getCursor();
                while (cursor.hasNext()) {
                    Region region = ((Feature) cursor.next().get()).getRegion();
                    // A feature is zero-length when its first position's min equals its last
                    // position's max; the stored key is ~p, so 5 becomes -6.
                    if (region.getFirstPos().getMin() == region.getLastPos().getMax()) {
                        // Zero-length features are stored inverted and matched with strand code -1
                        positions.add(ForcedReference.invert(region.getFirstPos().getMin()));
                    } else {
                        // The upper bound is exclusive: a region with min 10 and max 13 adds 10,
                        // 11 and 12.
                        for (int i = region.getFirstPos().getMin(); i < region.getLastPos().getMax(); ++i) {
                            positions.add(i);
                        }
                    }
                }
            }

        }

        /**
         * An index outside the chromosome list makes List.get throw IndexOutOfBoundsException.
         */
        public boolean covers(int chromosomeIndex, byte strandCode, int position) {
            Set<Integer> posInt = coveredPositions.get(chromosomeIndex);
            boolean result;

            // Strand code -1 finds only inverted keys, that is zero-length features; every other
            // code finds only plain positions.
            if (strandCode == -1) {
                result = posInt.contains(invert(position));
            } else {
                result = posInt.contains(position);
            }

            return result;
        }
    }

    private static final class NeverCovered implements CoverageTest {
        static final NeverCovered INSTANCE = new NeverCovered();

        public boolean covers(int chromosomeIndex, byte strandCode, int position) {
            return false;
        }
    }

    /**
     * Bitwise NOT maps p to -p - 1 and is its own inverse.
     */
    static private int invert(int i) {
		return ~i;
	}
}
