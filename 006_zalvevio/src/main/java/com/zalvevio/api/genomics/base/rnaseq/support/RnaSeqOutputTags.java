/*
 * String tags for RNA-Seq outputs: short codes for gene and transcript expression, and phrases for
 * the rest.
 */
package com.zalvevio.api.genomics.base.rnaseq.support;

public class RnaSeqOutputTags {

	public static final String GENE_TAG = "GE";
	public static final String TRANSCRIPT_TAG = "TE";
	public static final String READS_TAG = "RNA-Seq reads";
	public static final String UNMAPPED_TAG = "Unmapped reads";
	public static final String REPORT_TAG = "RNA-Seq report";
}
