/*
 * Adds to the per-chromosome handler factory a finish method returning a MatchTrack, plus a getter
 * for the primer-dimer FeatureTrack in use.
 */
package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandlerFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;

public interface PrimerDimerTrimHandlerFactory extends LocalAlignmentHandlerFactory {
    public MatchTrack finish();
    FeatureTrack getUsedPrimerDimerTrack();
}
