/*
 * Per-chromosome handler factory for primer trimming, extended with a finish method that returns a
 * MatchTrack.
 */
package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandlerFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;

public interface PrimerTrimHandlerFactory extends LocalAlignmentHandlerFactory {
    public MatchTrack finish();
}
