package com.zalvevio.api.base.algorithm.selection;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;

/**
 * Implements an add constraint on a selection only allowing {@link FeatureTrackType#VARIATION} tracks
 * to be added. Other track types, sequences, and mapping are ignored.
 */
public class FeatureVariationSubTypeConstraint implements SelectionAddConstraint {

    @Override
    public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
        // Candidates that are not feature tracks always pass. equals is called on the constant, so
        // a null track type gives the error rather than an exception.
        if (candidateObject instanceof FeatureTrack && !FeatureTrackType.VARIATION.equals(((FeatureTrack) candidateObject).getTrackType())) {
            errorMessages.put("Not a variant track");
        }
    }
}
