/*
 * Acts as a registry of the comparison kinds on offer, each a constant that carries a key, a
 * display name and a description and creates its own calculator type. A static block gathers the
 * constants into VALUES, keyed by their keys, for lookup. Because the constructor is private, only
 * the constants declared here can exist.
 */
package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PairwiseComparisonCalculators {

	/**
	 * Each constant is an anonymous subclass whose createCalculator returns a new calculator on
	 * every call. A fresh calculator starts with infinite bounds, so a range recorded while
	 * building one table does not carry over to the next.
	 */
	public static final PairwiseComparisonCalculators GAPS = new PairwiseComparisonCalculators("gaps",
			"Gaps", "The number of alignment positions where one sequence has a gap and the other does not") {

		@Override
		public PairwiseComparisonCalculator createCalculator() {
			return new GapsPairwiseComparisonCalculator();
		}};

	public static final PairwiseComparisonCalculators DIFFERENCES = new PairwiseComparisonCalculators("differences",
			"Differences", "The number of alignment positions where the two sequences differ") {

		@Override
		public PairwiseComparisonCalculator createCalculator() {
			return new DifferencesPairwiseComparisonCalculator();
		}};

	public static final PairwiseComparisonCalculators DISTANCE = new PairwiseComparisonCalculators("distance",
			"Distance", "The Jukes-Cantor corrected distance between the two sequences") {

		@Override
		public PairwiseComparisonCalculator createCalculator() {
			return new DistancePairwiseComparisonCalculator();
		}};

	public static final PairwiseComparisonCalculators SIMILARITY = new PairwiseComparisonCalculators("similarity",
			"Percent identity", "The percentage of overlapping alignment positions where the two sequences agree") {

				@Override
				public PairwiseComparisonCalculator createCalculator() {
					return new SimilarityPairwiseComparisonCalculator();
				}};

				public static final PairwiseComparisonCalculators IDENTITY = new PairwiseComparisonCalculators("identity",
						"Identities", "The number of alignment positions where the two sequences agree") {

				@Override
						public PairwiseComparisonCalculator createCalculator() {
						return new IdentityPairwiseComparisonCalculator();
					}};

	public final static Map<String, PairwiseComparisonCalculators> VALUES;

	static {
		// The constants are declared above this block, so they are already set when it runs.
		// Insertion order is kept, so iteration yields gaps, differences, distance, similarity and
		// identity. A constant with a repeated key would replace the earlier entry.
		Map<String, PairwiseComparisonCalculators> tmp = new LinkedHashMap<String, PairwiseComparisonCalculators>();
		tmp.put(GAPS.getKey(), GAPS);
		tmp.put(DIFFERENCES.getKey(), DIFFERENCES);
		tmp.put(DISTANCE.getKey(), DISTANCE);
		tmp.put(SIMILARITY.getKey(), SIMILARITY);
		tmp.put(IDENTITY.getKey(), IDENTITY);
		// The wrapped map rejects changes, so put on VALUES throws UnsupportedOperationException.
		VALUES = Collections.unmodifiableMap(tmp);
	}

	private final String key;
	private final String name;
	private final String description;
	private PairwiseComparisonCalculators(String key, String name, String description) {
		this.key = key;
		this.name = name;
		this.description = description;
	}
	public String getKey() {
		return key;
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}

	public abstract PairwiseComparisonCalculator createCalculator();

	@Override
	public String toString() {
		// The display name is returned, for example "Percent identity" for SIMILARITY, so that is
		// what shows wherever a constant is rendered as text.
		return name;
	}




}
