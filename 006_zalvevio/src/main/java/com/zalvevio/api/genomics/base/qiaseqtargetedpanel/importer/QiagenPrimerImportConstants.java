package com.zalvevio.api.genomics.base.qiaseqtargetedpanel.importer;

/**
 * Class defining different column constants used when importing primer files
 *
 */
public class QiagenPrimerImportConstants {

	/**
	 * SNP_INDEL holds the text "Variant", not "SNP_INDEL"; values read from primer files must be
	 * compared against these strings, not against the constant names.
	 */
	public final static String FUSION = "Fusion";
	public final static String SNP_INDEL = "Variant";
	public final static String GEX = "GEX";
}
