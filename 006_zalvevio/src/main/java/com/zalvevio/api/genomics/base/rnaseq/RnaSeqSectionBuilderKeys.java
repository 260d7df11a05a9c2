/*
 * Holds the key for the RNA-Seq report section and the short keys of its subsections, which
 * getFullSubSectionKey appends to the section key.
 */
package com.zalvevio.api.genomics.base.rnaseq;

public class RnaSeqSectionBuilderKeys {
	public static final String KEY = "qiagen.gxwb.rna.seq.section";
	
	public static final String READ_COUNT = "read.count";
	public static final String FRAGMENT_COUNT = "fragment.count";
	public static final String SPIKE_IN = "spike.in";
	public static final String STRANDEDNESS = "strand.specificity";
	public static final String  ADAPTER_READ_THROUGH = "adapter.read.through";
	
	public static final String  BIOTYPES = "biotypes";
	public static final String  GENE_TRANSCRIPT = "transcript.length.coverage";

	/**
	 * Joins with a dot: for SPIKE_IN the result is KEY followed by ".spike.in".
	 */
	public static String getFullSubSectionKey(String sectionKey) {
		return KEY + "." + sectionKey;
	}
}
