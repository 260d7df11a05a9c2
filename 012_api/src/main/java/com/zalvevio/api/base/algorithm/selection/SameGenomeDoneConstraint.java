/*
 * Checks a finished selection by taking a reference genome from the first Track in the input
 * objects, or else in the selection, through SameGenomeAddConstraint.getGenome. It then compares
 * each selected track against that genome.
 */
package com.zalvevio.api.base.algorithm.selection;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

/**
 * Implements a done constraint verifying that all tracks in a selection have the same genome or are not tracks
 *
 */
public class SameGenomeDoneConstraint implements SelectionDoneConstraint {

    private final SameGenomeAddConstraint sameGenomeAddConstraint = new SameGenomeAddConstraint();

    @Override
    public void check(ClcObject[] inputObjects, ClcObject[] selectedObjects, Target<String> message) {
        Genome genome = sameGenomeAddConstraint.getGenome(inputObjects, selectedObjects);
        // No Track found, or a null selection, means no error.
        if (genome != null && selectedObjects != null) {
            for (ClcObject selectedObject : selectedObjects) {
                // Tracks are compared with the reference only, not with each other. The message is
                // put once for each incompatible track, so the same text can appear several times.
                if (selectedObject instanceof Track && !genome.isCompatible(((Track<?>)selectedObject).getGenome())) {
                    message.put(SameGenomeAddConstraint.ERROR_MESSAGE);
                }
            }
        }
    }

}
