package com.zalvevio.genomics.base.gis.refine.impl;

/**
 * Annotation types known for Human SNP Variants. AnnotationTypes which are not
 * associated with an original annotation are commented.
 */
enum AnnotationTypes {

    AA("AA sequence of CDS", false), //From Amino acid change
    MRNA_ACCESSION("mRNA Accession", false), //From Amino acid change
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
    /**
     * Only MIM_LINK is enabled by default.
     */
    MIM_LINK("OMIM ID", true);
    /**
     * The display string, returned by toString in place of the constant name.
     */
    final String name;
    /**
     * isDefault should be set to true any annotationtypes which is enabled by
     * default
     */
    final boolean isDefault;

    private AnnotationTypes(String name, boolean isDefault) {
        this.name = name;
        this.isDefault = isDefault;
    }

    /**
     *
     * @return The name associated with an annotationType
     */
    @Override
    public String toString() {
        return this.name;
    }
}
