package com.zalvevio.api.genomics.base.immune.compare;

/**
 * Each output kind has its own tag, and the values must stay distinct.
 */
public class CompareImmuneRepertoireOutputConstants {

	/** Tag for the report. */
	public static final String REPORT_TAG = "CIR report";

	/** Tag for the heat map. */
	public static final String HEAT_MAP_TAG = "CIR heat map";

	/** Tag for the similarity table. */
	public static final String SIMILARITY_TABLE_TAG = "CIR similarities";

}
