/*
 * Checks that a set of statistical comparisons can be combined and reports only the first problem
 * to target. The checks run in order: at least two inputs, all tracks or all tables, unique names,
 * then compatible tags. The Iterable is iterated again for the name and tag checks, so each call
 * to iterator() must start from the beginning.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.Iterator;

public class StatisticalComparisonValidator {

	public static void validateComparisons(Iterable<? extends StatisticalComparison> input, Target<String> target) {
			Iterator<? extends StatisticalComparison> iterator = input.iterator();

			if(!iterator.hasNext()) {
				target.put("Please select two or more Statistical Comparisons");
				return;
			}
			
			StatisticalComparison first = iterator.next();
			// The second element is only peeked here, so the loop below starts with it and
			// compares it, and every later element, against the first.
			if(!iterator.hasNext()) {
				target.put("Please select two or more Statistical Comparisons");
				return;
			}
			
			boolean isTrack = first instanceof Track;
			
			while (iterator.hasNext()) {
				StatisticalComparison previous = iterator.next();
				if (isTrack != (previous instanceof Track)) {
					target.put("Tracks and tables cannot be mixed");
					return;
				}
			}

			// Uses fresh iterators because the iterator above has already been used up.
			if (!CompatibilityChecks.checkUniqueNames(input.iterator())) {
				target.put("Duplicate names not allowed in input");
				return;
			}

			if (!CompatibilityChecks.areTagsCompatible(null, input.iterator(), 100)) {
				target.put("All input objects must be compatible");
				return;
			}
	}

}
