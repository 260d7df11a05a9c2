/*
 * Checks a set of inputs before methylation calling: every element must be a MatchTrack, and all
 * their genomes must be compatible with the first one. Validation returns null when the inputs
 * pass and a user-facing message otherwise, while isBisulfiteTrack separately tests a single
 * element for the BISULFITE annotation.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;

public class BisulfiteInputValidator {

    public static final String BISULFITE_WARNING = "Selected mapping may not be bisulfite data-specific. Treat results with caution.";

    public static String validateInputs(ClcObject[] input, ClcObject element) {
        return validateInputs(IterableTools.asIterable(input, element));
    }

    /**
     * Stops at the first failure, so only one message is ever reported. Each later genome is
     * compared against the first track's genome, not against each other pairwise.
     */
    public static String validateInputs(Iterable<? extends ClcObject> elements) {
        Genome referenceGenome = null;
        Genome genome;
        for (ClcObject element : elements) {
            if (!(element instanceof MatchTrack)) {
                return "Not a valid read mapping track.";
            } else if (referenceGenome == null) {
                referenceGenome = ((MatchTrack)element).getGenome();
            }
            else {
                genome = ((MatchTrack)element).getGenome();
                if (!referenceGenome.isCompatible(genome)) {
                    return "Data sets contain conflicting reference genomes.";
                }
            }
        }
        // An empty iterable ends here.
        if (referenceGenome == null) {
            return "No valid input found.";
        }
        return null;
    }

    public static boolean isBisulfiteTrack(ClcObject element) {
        return element instanceof MatchTrack && element.hasAnnotation("BISULFITE");
    }
}
