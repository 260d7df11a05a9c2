package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationLevel;

import java.util.List;
import java.util.Set;

/**
 * A class for managing whether or not different methylation tracks can be combined.
 * 
 */
public class MethylationInputValidator {

    /**
     * Returns a textual description of any reason why the specified inputs cannot be used as input to the caller.
     * 
     * @param input1 The first input to check.
     * @param input2 The second input to check.
     * @return A textual description of the problem, or null if compatible.
     */
    public static String validateInputs(ClcObject[] input1, ClcObject input2) {
        // The single extra input is checked together with the array, as one set.
        return validateInputs(IterableTools.asIterable(input1, new ClcObject[] {input2}));
    }

    /**
     * Returns a textual description of any reason why the specified inputs cannot be used as input to the caller.
     * 
     * @param input1 The first array of input objects to check.
     * @param input2 A list of other inputs to check.
     * @return A textual description of the problem, or null if compatible.
     */
    public static String validateInputs(ClcObject[] input1, List<ClcObject> input2) {
        // The list is checked together with the array, as one set.
        return validateInputs(IterableTools.asIterable(input1, input2.toArray(new ClcObject[0])));
    }

    /**
     * Returns a textual description of any reason why the specified inputs cannot be used as input to the caller.
     * 
     * @param trackSet The inputs to check.
     * @return A textual description of the problem, or null if compatible.
     */
    public static String validateInputs(Iterable<? extends ClcObject> trackSet) {
        // Every track is compared with the genome of the first track, not with each other. The
        // loop stops at the first problem found. An empty set, or one made only of nulls that fail
        // the type check, never reaches the end of the loop with a genome set.
        Genome inputGenome = null;
        for (ClcObject input : trackSet) {
            if (!isMethylationTrack(input)) {
                return "Not a track of methylation levels.";
            }
            FeatureTrack track = (FeatureTrack) input;
            Genome trackGenome = track.getGenome();
            if (inputGenome == null) {
                inputGenome = trackGenome;
                continue;
            }
            if (!inputGenome.isCompatible(trackGenome)) {
                return "Data sets contain conflicting reference genomes.";
            }
        }
        // Reached only when the set is empty.
        if (inputGenome == null) {
            return "No valid input found.";
        }

        return null;
    }

    /**
     * Returns a textual description of any reason why the specified input cannot be used as input to the caller on its
     * own.
     * 
     * @param input The input to check.
     * @return A textual description of the problem, or null if compatible.
     */
    public static String validateInput(ClcObject input) {
        if (isMethylationTrack(input)) {
            return null;
        } else {
            return "Not a track of methylation levels.";
        }
    }

    /**
     * Checks if the specified object is a methylation track.
     * <p>
     * The definition of a methylation track is that it contains only one feature type and it has to be
     * {@link MethylationLevel#FEATURE_TYPE}.
     * 
     * @param input The object to test.
     * @return A boolean indicating whether or not the object is a methylation track.
     */
    private static boolean isMethylationTrack(ClcObject input) {
        // A track carrying any feature type besides the methylation level type is rejected, even
        // if it also contains methylation levels.
        if (input instanceof FeatureTrack) {
            Set<String> types = ((FeatureTrack) input).getFeatureTypes();
            return types.size() == 1 && types.contains(MethylationLevel.FEATURE_TYPE);
        }
        return false;
    }
}
