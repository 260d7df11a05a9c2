/*
 * Checks a group of statistical comparisons before they are combined, stopping at the first failed
 * rule and putting one message into the target. The rules run in order: at least two inputs, all
 * tracks or all non-tracks, no duplicate names, and approximate compatibility.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.math.misc.NullTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.Iterator;

public class CreateStatisticalComparisonCollectionValidator
{

    public static void validate(Iterable<? extends StatisticalComparison> iterable, Target<String> errorMessages)
    {
        Iterator<? extends StatisticalComparison> iterator = iterable.iterator();
        if (!iterator.hasNext())
        {
            errorMessages.put("Please select two or more Statistical Comparisons");
            return;
        }

        StatisticalComparison first = iterator.next();
        // A single comparison reaches here and fails with the same message as an empty input.
        if (!iterator.hasNext())
        {
            errorMessages.put("Please select two or more Statistical Comparisons");
            return;
        }

        // Each later input is compared with the first, so mixing shows up as soon as any input's
        // track status differs from the first's.
        boolean firstIsTrack = first instanceof Track;
        while (iterator.hasNext())
        {
            StatisticalComparison other = iterator.next();
            boolean otherIsTrack = other instanceof Track;
            if (firstIsTrack != otherIsTrack)
            {
                errorMessages.put("Tracks and tables cannot be mixed");
                return;
            }
        }

        // A new iterator is needed here because the loop above has used up the first one.
        if (!StatisticalComparisonCollectionTools.checkForDuplicateObjectNames(iterable.iterator()))
        {
            errorMessages.put("Duplicate names not allowed in input");
            return;
        }

        // The null target throws away the detailed compatibility messages, so only the general
        // message below is reported.
        Target<String> target = NullTarget.nullInstance();
        if (!StatisticalComparisonCollectionTools.checkForApproximateCompatibility(target, iterable.iterator(), 100))
        {
            errorMessages.put("All input objects must be compatible");
            return;
        }
    }
}
