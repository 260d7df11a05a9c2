package com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;

/**
 * A simple helper class to check algorithm input data.
 */
public class MethylationCallerInputChecker {

    /**
     * The input check returns these messages to the caller as the reason for rejection. The check
     * returns null when the input is valid.
     */
    private static final String NOT_A_MAPPING_TRACK_MSG = "Not a valid read mapping track.";
    private static final String GENOME_MISMATCH_MSG = "Data sets contain conflicting reference genomes.";
    private static final String NO_VALID_INPUT_MSG = "No valid input found.";

    /**
     * This message is public, and checkAlgoInput never returns it. A mapping without the bisulfite
     * annotation still passes the input check.
     */
    public static final String NOT_BISULFITE_MSG = "Selected mapping may not be bisulfite data-specific."
            + " Treat results with caution.";

    /**
     * Checks the input given to the algorithm as an array of inputs, combined
     * with a single candidate input, e.g. provided to a browse dialog.
     * <p>
     * The combined input is checked in the same way as an iterable of inputs (see
     * {@link #checkAlgoInput(java.lang.Iterable)}).
     *
     * @param selectedObjects The input array.
     * @param candidateObject The candidate input object.
     * @return An error message to display, or null if everything is valid.
     */
    public static String checkAlgoInput(ClcObject[] selectedObjects,
                                        ClcObject candidateObject) {
        // The candidate object is checked together with the selection, so it must be a match track
        // on a genome compatible with the selected tracks.
        return checkAlgoInput(IterableTools.asIterable(selectedObjects,
                new ClcObject[]{candidateObject}));
    }

    /**
     * This method returns an appropriate error message if the input objects
     * are somehow incompatible. All inputs need to be {@link MatchTrack}s,
     * and all the corresponding reference sequences need to be compatible,
     * i.e. they should belong to the same genome.
     *
     * @param inputObjects The input data.
     * @return An error message to display, or null if the input is valid
     */
    public static String checkAlgoInput(Iterable<? extends ClcObject> inputObjects) {
        // The first non-null genome becomes the reference. Each later genome is compared only
        // against that first one, not against its neighbours.
        Genome previousGenome = null;

        for (ClcObject input : inputObjects) {
            // instanceof is false for null, so a null element is reported as an invalid mapping
            // track.
            if (!(input instanceof MatchTrack)) {
                return NOT_A_MAPPING_TRACK_MSG;
            }

            Genome genome = ((MatchTrack) input).getGenome();

            // A track whose genome is null leaves the reference unset. The next track's genome
            // then becomes the reference.
            if (previousGenome == null) {
                previousGenome = genome;
            } else if (!previousGenome.isCompatible(genome)) {
                return GENOME_MISMATCH_MSG;
            }
        }

        //if the size of the selection is 0 at this point, no valid input was found.
        if (previousGenome == null) {
            // Reached on empty input, and also when no track had a non-null genome.
            return NO_VALID_INPUT_MSG;
        }

        return null;
    }

    /**
     * Conservatively returns true, if the given object is a mapping flagged to be
     * the result of a bisulfite sequencing experiment.
     *
     * @param matchTrack The object to check.
     * @return True if the object is a mapping annotated as bisulfite data.
     */
    public static boolean isMappingBisulfite(ClcObject matchTrack) {
        boolean isBS = false;

        if (matchTrack instanceof MatchTrack) {
            MatchTrack rmt = (MatchTrack) matchTrack;
            // Only the "BISULFITE" annotation is consulted. Null and non-track objects give false.
            isBS = rmt.hasAnnotation("BISULFITE");
        }

        return isBS;
    }

}
