/*
 * Holds the string keys of annotations attached to detected variants, together with the value
 * strings used for yes/no annotations.
 */
package com.zalvevio.api.genomics.base.algo.variation;

public class VariantAnnotations {
	/**
	 * The yes/no values differ in case: Homopolymer uses "Yes"/"No" while Hyper-allelic uses
	 * "yes"/"no", so the two pairs of constants are not interchangeable.
	 */
	public static final String
		READ_COUNT = "Read count",
		READ_COVERAGE = "Read coverage",
		FORWARD_READ_COVERAGE = "Forward read coverage",
		REVERSE_READ_COVERAGE = "Reverse read coverage",
		UNIQUE_START_POSITIONS = "# unique start positions",
		UNIQUE_END_POSITIONS = "# unique end positions",
		READ_POSITION_TEST_PROBABILITY = "Read position test probability",
		READ_DIRECTION_TEST_PROBABILITY = "Read direction test probability",
		BASE_Q_RANK_SUM = "BaseQRankSum",
		SUB_POSITION = "subPosition",
		HOMOPOLYMER = "Homopolymer",
		HOMOPOLYMER_VALUE_TRUE = "Yes",
		HOMOPOLYMER_VALUE_FALSE = "No",
		HOMOPOLYMER_LENGTH = "Homopolymer length",
		HYPER_ALLELIC = "Hyper-allelic",
		HYPER_ALLELIC_VALUE_TRUE = "yes",
		HYPER_ALLELIC_VALUE_FALSE = "no",
		MADE_IN_VAR_REGION = "MadeInVarRegion",
		GENOTYPE = "Genotype",
		PARTIAL_INSERTION = "Partial insertion";

}
