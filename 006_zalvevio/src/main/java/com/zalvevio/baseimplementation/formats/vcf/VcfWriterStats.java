package com.zalvevio.baseimplementation.formats.vcf;

/**
 * Object to keep stats on conversions performed during the extraction process of the algorithm
 */
public class VcfWriterStats {
	/**
	 * The length of the processed chromosomes
	 */
	long lengthOfChromosomesProcessed = 0;

	/**
	 * The total number of processed variants
	 */
	long totalNoOfProcessedVariants = 0;

	/**
	 * The total number of processed complex variants
	 */
	long totalNoOfComplexProcessedVariants = 0;
	/**
	 * The total number of processed complex regions
	 */
	long totalNoOfComplexProcessedRegions = 0;


	/**
	 * The total number of enforced alleles
	 */
	long totalNoOfMaxPloidyEnforcedAlleles = 0;
	/**
	 * The total number of enforced genotypes
	 */
	long totalNoOfMinPloidyEnforcedGtAlleles = 0;
	/**
	 * The total number of alleles removed below the used threshold
	 */
	long totalNoOfRemovedAllelesBelowFractionThreshold = 0;

}
