/*
 * Lists the fixed annotation columns. Each one has a display text, which toString returns, and a
 * hidden flag that is true only for MIM_LINK.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

/**
 * Standard annotation columns with their display names.
 *
 */
enum AnnotationColumn {
	AA("AA sequence of CDS", false),
	MRNA_ACCESSION("mRNA Accession", false),
	SNP_CLASS("SNP Class", false),
	RS_ID("dbSNP rsID", false),
	DBSNP("dbSNP Link", false),
	HAPMAP("HapMap", false),
	HGDP("hgdp", false),
	ENSEMBL("Ensembl", false),
	SNPEDIA("SNPedia", false),
	STRAND("Strand", false),
	GENE("Gene Name", false),
	VALIDATION_METHOD("dnSNP Validation Method", false),
	REFNCBI("NCBI Reference Allele", false),
	EXON("Exon Number", false),
	NCBI_LINK("NCBI Gene ID", false),
	MIM_LINK("OMIM ID", true);
	final String description;
	final boolean hidden;

	private AnnotationColumn(String description, boolean hidden) {
		this.description = description;
		this.hidden = hidden;
	}

	/**
	 * Returning the description means that anything showing a constant as text shows its display
	 * name, such as "Gene Name" for GENE.
	 */
	@Override
	public String toString() {
		return this.description;
	}
}
