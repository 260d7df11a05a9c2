package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stores and aggregates problem reports during the export process. Use in conjunction with {@link ProblemTarget}.
 */
@SuppressWarnings("MethodParameterOfConcreteClass")
final class Problems implements ProblemTarget {
	/**
	 * Each problem type reports at most this many messages, and the rest are summarised. For
	 * example, 13 logged messages give 10 messages plus one line counting the 3 extra.
	 */
	private static final int AGGREGATION_THRESHOLD = 10;

	private final MapOfLists<ProblemType, String> issues = MapOfLists.createEmpty();

	@Override
	public void log(final ProblemType key, final String problem) {
		issues.add(key, problem);
	}

	/**
	 * Returns a list of logged problems. For common types of issues, only a particular number will be returned
	 * to avoid spamming the job messages.
	 * @return List of problem messages
	 */
	List<String> close() {
		final List<String> problems = new ArrayList<>();

		for(final Map.Entry<ProblemType, List<String>> entry : IteratorTools.foreach(issues.iterator())) {
			final List<String> value = entry.getValue();

			// Skips types whose message list is empty, so they add no output.
			if(value.size() == 0) {
				continue;
			}

			for(int j = 0; j < Math.min(AGGREGATION_THRESHOLD, value.size()); j++) {
				problems.add(value.get(j));
			}

			// Exactly 10 messages gives exceededBy 0. The inner check stops a summary line for
			// zero extra problems.
			if(value.size() >= AGGREGATION_THRESHOLD) {
				int exceededBy = value.size() - AGGREGATION_THRESHOLD;

				if(exceededBy > 0) {
					final String problem = StringTools.getCountString(exceededBy, "problem", "problems", "%s");
					final StringBuilder problemBuilder = new StringBuilder();

					problemBuilder.append("Encountered an additional ");
					problemBuilder.append(problem);
					problemBuilder.append(" of this type.");

					problems.add(problemBuilder.toString());
				}
			}
		}

		return problems;
	}
}
