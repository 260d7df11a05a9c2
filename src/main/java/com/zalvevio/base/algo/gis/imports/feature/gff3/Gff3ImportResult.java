package com.zalvevio.base.algo.gis.imports.feature.gff3;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The features read from a GFF3 file, per sequence id, and what was ignored or skipped while
 * reading it.
 */
public final class Gff3ImportResult {

	private final Map<String, List<Feature>> sequenceIdToFeatures = new LinkedHashMap<>();

	/**
	 * Per kind of ignored problem, how often it occurred and the first line it occurred on.
	 */
	private final Map<String, IgnoredProblem> ignoredProblems = new LinkedHashMap<>();

	private final Set<String> skippedSequenceIds = new LinkedHashSet<>();
	private int skippedFeatureCount = 0;
	private boolean fastaSequenceSkipped = false;

	void setFeaturesForSequenceId(String sequenceId, List<Feature> features) {
		sequenceIdToFeatures.put(sequenceId, features);
	}

	/**
	 * @return the ids of the sequences that have features, in the order they were set
	 */
	public Set<String> getSequenceIds() {
		return Collections.unmodifiableSet(sequenceIdToFeatures.keySet());
	}

	/**
	 * @return the features of the sequence, or an empty list if there are none
	 */
	public List<Feature> getFeatures(String sequenceId) {
		List<Feature> features = sequenceIdToFeatures.get(sequenceId);
		return features != null ? features : Collections.<Feature>emptyList();
	}

	void skippedFeature(String sequenceId) {
		skippedFeatureCount++;
		skippedSequenceIds.add(sequenceId);
	}

	/**
	 * @return the number of feature lines skipped because their sequence was not imported
	 */
	public int getSkippedFeatureCount() {
		return skippedFeatureCount;
	}

	/**
	 * @return the ids of the sequences whose feature lines were skipped
	 */
	public Set<String> getSkippedSequenceIds() {
		return Collections.unmodifiableSet(skippedSequenceIds);
	}

	void skippedFastaSequence() {
		fastaSequenceSkipped = true;
	}

	/**
	 * @return true if the file has a FASTA part, which is not read
	 */
	public boolean isFastaSequenceSkipped() {
		return fastaSequenceSkipped;
	}

	void attributeWithNoTagIgnored(int lineNumber, String line) {
		ignored("An attribute without a tag was ignored", lineNumber, line);
	}

	void attributeWithNoTagValueDelimiterIgnored(int lineNumber, String line) {
		ignored("An attribute without '=' between tag and value was ignored", lineNumber, line);
	}

	void multipleNamesIgnored(int lineNumber, String line) {
		ignored("Names other than the first were ignored", lineNumber, line);
	}

	void multipleIsCircularIgnored(int lineNumber, String line) {
		ignored("Is_circular values other than the first were ignored", lineNumber, line);
	}

	void nonBooleanIsCircularIgnored(int lineNumber, String line) {
		ignored("An Is_circular value that is neither true nor false was ignored", lineNumber, line);
	}

	void nonIntegerScoreIgnored(int lineNumber, String line) {
		ignored("A score that is not a number was ignored", lineNumber, line);
	}

	void invalidPhaseValueIgnored(int lineNumber, String line) {
		ignored("A phase other than 0, 1 or 2 was ignored", lineNumber, line);
	}

	void nonIntegerPhaseIgnored(int lineNumber, String line) {
		ignored("A phase that is not an integer was ignored", lineNumber, line);
	}

	void cdsWithNoPhaseIgnored(int lineNumber, String line) {
		ignored("A CDS without a phase was ignored", lineNumber, line);
	}

	private void ignored(String problem, int lineNumber, String line) {
		IgnoredProblem ignoredProblem = ignoredProblems.get(problem);
		if (ignoredProblem == null) {
			ignoredProblems.put(problem, new IgnoredProblem(lineNumber, line));
		} else {
			ignoredProblem.count++;
		}
	}

	/**
	 * @return one warning per kind of problem that was ignored, with how often it occurred and the
	 *         first line it occurred on
	 */
	public List<String> getWarnings() {
		List<String> warnings = new ArrayList<>(ignoredProblems.size());
		for (Map.Entry<String, IgnoredProblem> entry : ignoredProblems.entrySet()) {
			IgnoredProblem ignoredProblem = entry.getValue();
			warnings.add(entry.getKey() + " " + ignoredProblem.count + " time(s), first in line "
					+ ignoredProblem.firstLineNumber + ": " + ignoredProblem.firstLine);
		}
		return warnings;
	}

	private static final class IgnoredProblem {
		private final int firstLineNumber;
		private final String firstLine;
		private int count = 1;

		private IgnoredProblem(int firstLineNumber, String firstLine) {
			this.firstLineNumber = firstLineNumber;
			this.firstLine = firstLine;
		}
	}
}
