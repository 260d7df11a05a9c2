package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.util.Iterator;

/**
 * Utility class for converting different biological entities (tracks) to
 * variant sources
 *
 *
 */
public class VariantSources {

    /**
     *
     * @param track the track from which the iterator is over sources
     * @return an iterator over chromosome specific variant sources for this
     * track. The variants in each source are grouped by a
     * GroupedByTypeVariantOverlapIterator
     */
    public static Iterator<ChromosomeVariantSource> groupedVariantSources(VariantTrack track) {

        // One source per chromosome of the track's genome. Each list holds variants as grouped by
        // GroupedByTypeVariantOverlapIterator.
        return IteratorTools.getMappedIterator(track.getGenome().iterator(), new GroupedVariantSource(track));

    }

    /**
     *
     * @param track the track from which the iterator is over sources
     * @return an iterator over chromosome specific variant sources for this
     * track, each variant in a list of its own
     */
    public static Iterator<ChromosomeVariantSource> variantSources(VariantTrack track) {
        
        // Same chromosomes as the grouped form, but every list holds exactly one variant.
        return IteratorTools.getMappedIterator(track.getGenome().iterator(), new VariantSourceMapper(track));

    }

}
