package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandlerFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;

/**
 * Handler factory for primer trimming. finish returns the collected results, and the factory is
 * also Cleanupable.
 */
public interface PrimerTrimHandlerFactory extends LocalAlignmentHandlerFactory, Cleanupable {

    /**
     * Finish adding all alignments, get the <code>MatchTrack</code> containing the collected results.
     *
     * @return the <code>MatchTrack</code> with the collected results
     */
    MatchTrack finish();
}
