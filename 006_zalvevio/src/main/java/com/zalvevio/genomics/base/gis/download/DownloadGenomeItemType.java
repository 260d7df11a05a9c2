/*
 * Kinds of genome data a download can fetch. The string form is the constant name, and parsing it
 * back is case-sensitive.
 */
package com.zalvevio.genomics.base.gis.download;

public enum DownloadGenomeItemType {
    SEQUENCE,
    GENE_ANNOTATIONS,
    CHROMOSOME_BAND,
    VARIANTS,
    HAPMAP,
    THOUSAND_GENOMES;

    public String getAsString() {
        return name();
    }

    public static DownloadGenomeItemType getFromString(final String annotationValue) throws IllegalArgumentException {
        return DownloadGenomeItemType.valueOf(annotationValue);
    }
}
