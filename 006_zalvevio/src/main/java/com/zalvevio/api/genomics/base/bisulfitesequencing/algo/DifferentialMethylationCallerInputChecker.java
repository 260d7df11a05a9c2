package com.zalvevio.api.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

import java.util.List;
import java.util.Set;

public class DifferentialMethylationCallerInputChecker {
    private static final String NOT_A_VALID_TRACK_MSG="Not a track of methylation levels.";
    private static final String GENOME_MISMATCH_MSG="Data sets contain conflicting reference genomes.";
    private static final String NO_VALID_INPUT_MSG="No valid input found.";

    /**
     * Check whether an algorithm input array together with an additional input is a valid input.<br>
     * A valid input must be a non-empty array of tracks containing methylation levels only, and all tracks must have the same reference genome.
     * @param inputElements elements of the input array.
     * @param additionalElement additional input element.
     * @return null if the input is a valid input, otherwise a String describing why it is not.
     */
    public static String checkAlgoInput(ClcObject[] inputElements, ClcObject additionalElement) {
        // The extra element is checked after the array elements, like any other input. A null
        // extra element fails the type check, so the result is the track message.
        return checkAlgoInput(IterableTools.asIterable(inputElements, new ClcObject[]{additionalElement}));
    }

    /**
     * Check whether an algorithm input array together with additional inputs is a valid input.<br>
     * A valid input must be a non-empty array of tracks containing methylation levels only, and all tracks must have the same reference genome.
     * @param inputElements elements of the input array.
     * @param inputElementsList additional input elements.
     * @return null if the input is a valid input, otherwise a String describing why it is not.
     */
    public static String checkAlgoInput(ClcObject[] inputElements, List<ClcObject> inputElementsList) {
        // List entries are checked after the array elements, in list order, in the same single
        // pass.
        return checkAlgoInput(IterableTools.asIterable(inputElements, inputElementsList.toArray(new ClcObject[0])));
    }

    /**
     * Check whether the given input elements are a valid input.<br>
     * A valid input must be a non-empty array of tracks containing methylation levels only, and all tracks must have the same reference genome.
     * @param inputArray iterable of ClcObjects.
     * @return null if the input is a valid input, otherwise a String describing why it is not.
     */
    public static String checkAlgoInput(Iterable<? extends ClcObject> inputArray) {
        // The first track's genome becomes the reference. Every later track is compared against
        // it, not against its neighbour.
        Genome valueGenome = null;
        for (ClcObject element : inputArray) {
            // The type check runs before the genome check, and the first failing element decides
            // the message.
            if (!isValidMethylationTrack(element)) {
                return NOT_A_VALID_TRACK_MSG;
            }

            FeatureTrack methylationTrack = (FeatureTrack)element;
            Genome elementGenome = methylationTrack.getGenome();

            if (valueGenome == null) {
                valueGenome = elementGenome;
            }
            else if (!valueGenome.isCompatible(elementGenome)) {
                return GENOME_MISMATCH_MSG;
            }
        }
        // An empty input never sets the reference genome, so the result is the no-input message
        // rather than null.
        return valueGenome == null ? NO_VALID_INPUT_MSG : null;
    }

    /**
     * Make sure that the specified ClcObject is a feature track
     * containing only elements of type {@link FeatureTypes#METHYLATION_SITE}.
     * @param element ClcObject.
     * @return null if the ClcObject is a methylation track, an error message otherwise.
     */
    public static String checkMethylationTrackType(ClcObject element) {
        return isValidMethylationTrack(element) ? null : NOT_A_VALID_TRACK_MSG;
    }

    /**
     * Is this ClcObject a valid methylation track, that is a feature track
     * containing only features of type {@link FeatureTypes#METHYLATION_SITE} .
     * @param element ClcObject to test.
     * @return true if the ClcObject is a methylation track, false otherwise.
     */
    private static boolean isValidMethylationTrack(ClcObject element) {
        if (element instanceof FeatureTrack) {
            FeatureTrack track = (FeatureTrack) element;
            Set<String> keys = track.getFeatureTypes();
            // Exactly one feature type is required. A track with methylation sites plus any other
            // type is rejected, and so is a track with no types.
            return keys.size() == 1 && keys.contains(FeatureTypes.METHYLATION_SITE);
        }
        return false;
    }
}
