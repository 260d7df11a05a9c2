/*
 * Holds the priority values passed when section builder factories are registered; the registry
 * creates builders in ascending priority order, so lower values come first, and the steps of 10
 * leave room for new values in between.
 */
package com.zalvevio.api.genomics.base.report;

/**
 * Class holding the static priorities for different {@link SectionBuilderFactory} instances.
 *
 */
public class SectionBuilderPriorities {
	
	/**
	 * A priority already taken is raised by 1e-8 at registration until it is unique, so two
	 * builders sharing one of these values both stay registered.
	 */
	public static final double DEMULTIPLEX_READS          = 10.0;
	public static final double SUMMARY_READS              = 20.0;
	public static final double QC_READS                   = 30.0;
	public static final double TRIM                       = 40.0;
	public static final double RNA_SEQ                    = 50.0;
	public static final double SUMMARY_READMAPPING        = 60.0;
	public static final double QC_READMAPPING             = 70.0;
	public static final double DUPLICATED_READS_REMOVAL   = 80.0;
	public static final double STRUCTURAL_VARIANTS        = 90.0;
	public static final double COVERAGE_ANALYSIS          = 100.0;
	public static final double QC_TARGETED                = 110.0;
	public static final double VARIANT_STATISTICS         = 120.0;
	public static final double CNV                        = 130.0;
	
	private SectionBuilderPriorities() {
		// prevent instantiation
	}

}
