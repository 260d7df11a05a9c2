package com.zalvevio.base.algo;

/**
 * Column definitions for UCSC snp tables.
 */
public class UcscSnpParser {

	/** Column identifiers. */
	public static enum SnpTableColumn {
		/**
		 * Declaration order follows the table's column order; each name is the column header as
		 * written in the table.
		 */
		BIN("bin"),
		CHROM("chrom"),
		/**
		 * Only the coordinate columns are marked excluded; all others use the one-argument
		 * constructor, which defaults to false.
		 */
		CHROMSTART("chromStart", true),
		CHROMEND("chromEnd", true),
		NAME("name"),
		SCORE("score"),
		STRAND("strand"),
		REFNCBI("refNCBI"),
		REFUCSC("refUCSC"),
		OBSERVED("observed"),
		MOLTYPE("molType"),
		CLASS("class"),
		VALID("valid"),
		AVHET("avHet"),
		AVHETSE("avHetSE"),
		FUNC("func"),
		LOCTYPE("locType"),
		WEIGHT("weight"),
		EXCEPTIONS("exceptions"),
		SUBMITTERCOUNT("submitterCount"),
		/**
		 * The constant is singular but the column name is "submitters".
		 */
		SUBMITTER("submitters"),
		ALLELE_FREQ_COUNT("alleleFreqCount"),
		ALLELES("alleles"),
		ALLELES_NS("alleleNs"),
		ALLELE_FREQS("alleleFreqs"),
		BITFIELDS("bitfields")
		;
		
		private final String name;
		private final boolean excluded;
		
		private SnpTableColumn(String name) {
			this(name, false);
		}
		
		private SnpTableColumn(String name, boolean excluded) {
			this.name = name;
			this.excluded = excluded;
		}

		/**
		 * Returns the name of this Column.
		 * @return The column name as given in the constructor (e.g 'chrom' or 'class')
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return true if this Column is marked as excluded
		 */
		public boolean isExcluded() {
			return excluded;
		}
	}
	
	public static final String PLUS_STRAND = "+";

}
