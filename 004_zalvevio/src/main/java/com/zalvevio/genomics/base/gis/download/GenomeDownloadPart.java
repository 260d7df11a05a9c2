package com.zalvevio.genomics.base.gis.download;

/**
 * The various parts of a genome that can be downloaded.
 *
 * @see DownloadGenomeParameters#setVariationDownloads(java.util.Collection)
 * @see DownloadGenomeParameters#setDownloadGeneAnnotations(boolean)
 * @see DownloadGenomeParameters#setDownloadChromosomeBand(boolean)
 * @see DownloadGenomeParameters#setDownloadHapMap(boolean)
 */
public enum GenomeDownloadPart {
    /**
     * Genomic sequence
     */
    SEQUENCE,
    /**
     * Gene annotations
     */
    GENE_ANNOTATIONS,
    /**
     * Chromosome band
     */
    CHROMOSOME_BAND,
    /**
     * Variants
     */
    VARIANTS,
    /**
     * HapMap variants
     */
    HAPMAP,
    /**
     * Thousand genomes variants
     */
    THOUSAND_GENOMES;

    /**
     * Returns the name of the enumeration.
     *
     * @return name of the enumerator, not null
     */
    public String getName() {
        // Equals name(), so the result always parses back through parse.
        return name();
    }

    /**
     * Parses the string representation into the enumeration value.
     *
     * @param s string representation of the enum value
     * @return corresponding enumeration value
     *
     * @throws IllegalArgumentException if no enumeration value can be found
     */
    public static GenomeDownloadPart parse(final String s) throws IllegalArgumentException {
        // Needs an exact, case-sensitive constant name: "HAPMAP" parses, while "hapmap" throws
        // IllegalArgumentException. A null argument throws NullPointerException.
        return GenomeDownloadPart.valueOf(s);
    }
}
