/*
 * Holds the attribute key strings for gene and transcript biotypes.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature.ensembl;

public class EnsemblConstants {

    public static final String GENE_BIOTYPE = "gene_biotype";
    public static final String TRANSCRIPT_BIOTYPE = "transcript_biotype";

}
