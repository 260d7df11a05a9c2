/*
 * Enumerates named attributes of a variant record, each paired with the text key used for it.
 */
package com.zalvevio.base.algo;

public enum VariantAttribute {
	CHROMOSOME("chromosome"), LOCUS("locus"), PLOIDY("ploidy"), ZYGOSITY(
			"zygosity"), VAR_TYPE("varType"), REFERENCE("reference"), XREF(
			"xRef"), EVIDENCE_INTERVAL_ID("evidenceIntervalId"), NEITHER_ALLELE_READ_COUNT(
			"neitherAlleleReadCount"), TOTAL_READ_COUNT("totalReadCount"), MIN_REFERENCE_SCORE(
			"minReferenceScore"), MI_RBASE_ID("miRBaseId"), REPEAT_MASKER(
			"repeatMasker"), SEQ_DUP_OVERLAP("segDupOverlap"), RELATIVE_COVERAGE(
			"relativeCoverage"), CALLED_PLOIDY("calledPloidy"), BEGIN(
			"begin"), END("end");

	public final String pattern;

	VariantAttribute(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Compares value with each key ignoring case, so LOCUS and locus both give LOCUS; returns null
	 * when no key matches.
	 */
	public static VariantAttribute fromString(String value) {

		for (VariantAttribute attribute : values()) {
			if (attribute.pattern.equalsIgnoreCase(value))
				return attribute;
		}

		return null;
	}
}
