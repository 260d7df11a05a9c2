/*
 * Column definitions that UcscTools uses to map UCSC SNP table columns by their header names. Each
 * column also carries a flag that keeps it out of the annotations copied onto variants.
 */
package com.zalvevio.base.algo.gis.imports.feature.ucsc;

public class UcscFileConstants {
	public enum UcscColumns {
		/**
		 * The order of these constants matters: without a header line, UcscTools uses each ordinal
		 * as the column index, so BIN is read from cell 0, CHROM from cell 1 and STRAND from cell
		 * 6.
		 */
		BIN ("bin"),
		CHROM ("chrom"),
		/**
		 * Only the start and end columns are excluded, so UcscTools never copies them as
		 * annotations.
		 */
		CHROMSTART ("chromStart", true),
		CHROMEND ("chromEnd", true),
		NAME ("name"),
		SCORE ("score"),
		STRAND ("strand"),
		REFNCBI ("refNCBI"),
		REFUCSC ("refUCSC"),
		OBSERVED ("observed"),
		MOLTYPE ("molType"),
		CLASS ("class"),
		VALID ("valid"),
		AVHET ("avHet"),
		AVHETSE ("avHetSE"),
		FUNC ("func"),
		LOCTYPE ("locType"),
		WEIGHT ("weight"),
		EXCEPTIONS ("exceptions"),
		SUBMITTERCOUNT ("submitterCount"),
		SUBMITTER ("submitters"),
		ALLELE_FREQ_COUNT ("alleleFreqCount"),
		ALLELES ("alleles"),
		ALLELES_NS ("alleleNs"),
		ALLELE_FREQS ("alleleFreqs"),
		BITFIELDS ("bitfields");

		
		private final String name;
		private final boolean excluded;
		
		private UcscColumns () {
			this (null);
		}
		 
		private UcscColumns (String name) {
			this (name, false);
		}
		 
		private UcscColumns (String name, boolean excluded) {
			this.name = name;
			this.excluded = excluded;
		}
		
		public String getName () {
			return this.name;
		}
		
		public boolean isExcluded () {
			return this.excluded;
		}
	}
	
	/**
	 * Only this exact strand text yields the plus strand; any other value, including an empty one,
	 * is taken as minus.
	 */
	public static final String FREQUENCY_STRAND_POS = "+";
}
