package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Contains the logic of how to verify expression data given as input.
 */
public final class ExpressionTrackValidatorTools
{
    private ExpressionTrackValidatorTools()
    {
    }

    /**
     * Marks the place where mixing tracks and non-tracks is rejected; it has no effect.
     */
    public static void assertDisallowMixTracksAndNonTracks()
    {
    }

    /**
     * Utility method to verify if a proposed addition is valid.
     *
     * @param selection list of objects allready selected
     * @param candidate proposed addition
     * @param problems list of error messages
     * @return true if candidate is valid addition else false
     */
    public static boolean verifyCandidateToSelection(ClcObject[] selection, ClcObject candidate, List<String> problems)
    {
        // A null candidate adds nothing, so it is accepted with no message.
        if (candidate == null)
        {
            return true;
        }
        if (!(candidate instanceof ExpressionData))
        {
            problems.add("Only Expression data is allowed as input.");
            return false;
        }

        // The candidate is checked together with the current selection and appended last.
        // singletonList is read-only, but the list is only read.
        List<ClcObject> newSelection;
        if ((selection == null) || (selection.length == 0))
        {
            newSelection = Collections.singletonList(candidate);
        }
        else
        {
            newSelection = new ArrayList<ClcObject>(selection.length + 1);
            newSelection.addAll(Arrays.asList(selection));
            newSelection.add(candidate);
        }
        String problem = doValidateCombination(newSelection);
        if (problem != null)
        {
            problems.add(problem);
            return false;
        }
        return true;
    }

    /**
     * Utility method to verify if proposed selection.
     * @param selection  list of objects selected
     * @param minimumNumberOfTracks minimum number of tracks allowed
     * @param problems list of error messages
     * @return true if selection is OK else false
     */
    public static boolean verifySelection(ClcObject[] selection,
                                          int minimumNumberOfTracks,
                                          List<String> problems)
    {
        // Returns false without adding to problems, so callers get no message for a selection that
        // is too small.
        if (selection.length < minimumNumberOfTracks)
        {
            return false;
        }
        return true;
    }

    /**
     * Utility method to verify that all tracks are compatible
     *
     * @param selection
     * @param problems  List of error messages put here if some input is false
     * @param minimumNumberOfTracks Minimum number of tracks.
     */
    public static void verifyInput(List<ClcObject> selection,
                                   List<String> problems,
                                   int minimumNumberOfTracks)
    {
        // A null selection skips every check and adds nothing. The count is checked first, so an
        // undersized selection gets only the count message.
        if (selection != null && selection.size() < minimumNumberOfTracks)
        {
            problems.add(String.format("Too few samples selected. %s or more are required.",
                    StringTools.capitalizeFirstLetter(StringTools.getNumberAsString(minimumNumberOfTracks))));
            return;
        }
        if (selection == null)
        {
            return;
        }
        // Must run before validateSameFeatures, which casts every element to ExpressionData.
        String problem = doValidateCombination(selection);
        if (problem != null)
        {
            problems.add(problem);
            return;
        }

        validateSameFeatures(selection, problems);
    }

    //
    // Private methods
    //

    /**
     * Every input expression-data must have the same features (gene names, transcript names) in the same order
     *
     * @param selection
     * @param problems
     */
    private static void validateSameFeatures(List<ClcObject> selection, List<String> problems)
    {
        if (selection.size() > 0)
        {
            ExpressionData firstExpressionData = (ExpressionData) selection.get(0);
            List<String> firstNames = firstExpressionData.asTagProvider().getNames();

            // Only the first input is checked for emptiness; later inputs must match its size, so
            // they cannot be empty either.
            if (firstNames.isEmpty())
            {
                problems.add("The data cannot be empty");
                return;
            }

            // Names are compared by position, so the same features in another order fail: [A, B]
            // against [B, A] is rejected.
            for (int i = 1; i < selection.size(); i++)
            {
                ExpressionData subsequentExpressionData = (ExpressionData) selection.get(i);
                List<String> subsequentNames = subsequentExpressionData.asTagProvider().getNames();

                if (firstNames.size() != subsequentNames.size())
                {
                    problems.add("All inputs must contain the same features.");
                    return;
                }
                for (int j = 0; j < firstNames.size(); j++)
                {
                    String firstName = firstNames.get(j);
                    String subsequentName = subsequentNames.get(j);
                    if (!firstName.equals(subsequentName))
                    {
                        problems.add("All inputs must contain the same features.");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Internal validation method.
     *
     * @param selection list of objects to be verified
     * @return null if input is valid else error messages
     */
    private static String doValidateCombination(List<ClcObject> selection)
    {
        // Returns the first problem found, in this order: non-expression data, small RNA with the
        // wrong view, a track/non-track mix, differing views, incompatible genomes.
        boolean anyTrack = false;
        boolean anyNonTrack = false;
        for (ClcObject each : selection)
        {
            if (!(each instanceof ExpressionData))
            {
                return "All input must be expression data";
            }
            ExpressionData ed = (ExpressionData) each;
            // Small RNA mature samples are accepted only with the SMALL_RNA_MATURE view.
            if (ed instanceof SmallRnaMatureSample) {
                if (!ed.getView().equals(ExpressionView.View.SMALL_RNA_MATURE.getName()))
                {
                    return "Only Small RNA samples from \"miRNA Quantification Tool\" are supported.";
                }
            }
            if (ed instanceof ExpressionTrack)
            {
                anyTrack = true;
            }
            else
            {
                anyNonTrack = true;
            }
        }

        if (anyTrack && anyNonTrack)
        {
            assertDisallowMixTracksAndNonTracks();
            return "Tracks and non-tracks cannot be mixed";
        }

        // This needs a non-empty selection, since next() on an empty one throws
        // NoSuchElementException. Views are compared with this first element.
        ExpressionData anyExpressionData = (ExpressionData) selection.iterator().next();
        String firstViewName = anyExpressionData.getView();

        for (ClcObject each : selection)
        {

            ExpressionData expressionData = (ExpressionData) each;
            String viewName = expressionData.getView();
            if (!viewName.equals(firstViewName))
            {
                return "All inputs must be on the same level (transcript, gene, unknown, ...)";
            }
        }
        // Mixes have already returned above, so every element here is an ExpressionTrack. Each
        // genome is compared only with the first one, not pairwise.
        if (anyTrack)
        {
            // Are all Genomes compatible?
            Genome firstGenome = ((Track) anyExpressionData).getGenome();
            for (ClcObject each : selection)
            {
                Track track = (Track) each;
                Genome genome = track.getGenome();
                if (!firstGenome.isCompatible(genome))
                {
                    return "Genomes are not compatible";
                }
            }

        }
        return null;
    }
}
