/*
 * Enumerates the kinds of reference data element, with a helper that returns all of them as one
 * collection.
 */
package com.zalvevio.api.clc.referencedata;

import java.util.Arrays;
import java.util.Collection;

public enum ReferenceDataElementType {
    THOUSAND_GENOMES,
    CDS,
    CLINVAR,
    CONSERVATION_SCORES,
    CYTOGENETIC_IDEOGRAM,
    DBSNP_COMMON,
    DBSNP,
    FUSIONS,
    GENE_ONTOLOGY,
    GENES,
    GOLD_INDELS,
    HAPMAP,
    MRNA,
    OMNI,
    SEQUENCE,
    TARGET_PRIMERS,
    TARGET_REGIONS,
    TRIM_ADAPTER_LISTS;

	/**
	 * Returns a fixed-size list in declaration order, so calling add or remove on it throws.
	 */
	public static Collection<ReferenceDataElementType> getAll() {
		return Arrays.asList(values());
	}
}
