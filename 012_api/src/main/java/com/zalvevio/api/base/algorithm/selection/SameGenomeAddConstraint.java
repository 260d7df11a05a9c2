package com.zalvevio.api.base.algorithm.selection;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

/**
 * Implements an add constraint verifying that all tracks in a selection have the same genome or are not tracks
 */
public class SameGenomeAddConstraint implements SelectionAddConstraint {

    /**
     * Shared with SameGenomeDoneConstraint so both constraints report the same text.
     */
    public static final String ERROR_MESSAGE = "Some tracks selected differ in chromosome sets or lengths";
    
    @Override
    public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject,
            Target<String> message) {
        // The reference genome comes from the first track found; when there is none, every
        // candidate passes.
        Genome genome = getGenome(inputObjects, currentSelectedObjects);

        // Candidates that are not tracks are never rejected.
        if (genome != null && candidateObject instanceof Track) {
            if (!genome.isCompatible(((Track<?>)candidateObject).getGenome())) {
                message.put(ERROR_MESSAGE);
            }
        }
    }

    /**
     * Returns the genome of the first Track object found in the two arrays.
     */
    protected Genome getGenome(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects) {
        // Input objects take precedence, so a track among the inputs sets the reference even when
        // tracks are already selected.
        if (inputObjects != null) {
            for (ClcObject o : inputObjects) {
                if (o instanceof Track) {
                    return ((Track<?>) o).getGenome();
                }
            }
        }
        if (currentSelectedObjects != null) {
            for (ClcObject o : currentSelectedObjects) {
                if (o instanceof Track) {
                    return ((Track<?>) o).getGenome();
                }
            }
        }
        return null;
    }

}
