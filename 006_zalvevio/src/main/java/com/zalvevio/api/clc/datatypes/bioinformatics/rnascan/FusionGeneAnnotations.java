/*
 * Names of the annotations attached to each reported fusion, plus getAllAnnotations, which
 * collects most of them into one ordered list. The class only holds constants and cannot be
 * instantiated.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.rnascan;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class FusionGeneAnnotations {
    public static final String FUSION_ID = "Fusion number";
    public static final String FUSION_PAIR_ID = "Fusion pair";
    public static final String GENE_1 = "Gene";
    public static final String GENE_5P = "5' gene";
    public static final String GENE_3P = "3' gene";
    public static final String TRANSCRIPT = "Compatible transcripts";
    public static final String READ_COVERAGE_5P = "5' read coverage";
    public static final String READ_COVERAGE_3P = "3' read coverage";
    public static final String BREAKPOINT_DISTANCE = "Breakpoint distance";
    public static final String Z_SCORE_ESTIMATE = "Z-score (estimate)";
    public static final String P_VALUE_ESTIMATE = "P-value (estimate)";
    public static final String Z_SCORE = "Z-score";
    public static final String P_VALUE = "P-value";
    public static final String FILTER = "Filter";
    public static final String FUSION_ID_HGVS = "Translocation name";
    public static final String FUSION_CROSSING_READS = "Fusion crossing reads";
    public static final String PROMISCUITY = "Promiscuity";
    public static final String FUSION_SPANNING_READS = "Fusion spanning reads";
    public static final String ORIGINAL_BREAKPOINT_REGION = "Original breakpoint region";
    public static final String ORIGINAL_CHROMOSOME = "Original chromosome";
    public static final String COMPATIBLE_5_TRANSCRIPTS = "Compatible 5' transcripts";
    public static final String COMPATIBLE_3_TRANSCRIPTS = "Compatible 3' transcripts";
    public static final String MRNA_5_EXON = "5' Exon";
    public static final String MRNA_3_EXON = "3' Exon";
    public static final String BREAKPOINT_TYPE = "Breakpoint type";
    public static final String EXON_SKIPPING = "Exon skipping";
    public static final String HAS_ALIGNING_CDS = "Found in-frame CDS";
    public static final String FUSION_PLOT = "Fusion plot";
    public static final String EXOTIC_FUSION = "Fusion with novel exon boundaries";

    /**
     * The private constructor blocks instantiation, because the class is used only through its
     * static members.
     */
    private FusionGeneAnnotations() {
    }

    /**
     * Builds a new list on every call, in the order written here. The list is filled by hand, so a
     * newly added constant is included only if it is also added here; MRNA_5_EXON and MRNA_3_EXON
     * are not included. List.of already rejects nulls and modification, and the extra unmodifiable
     * wrapper keeps the result read-only as a Collection.
     */
    public static Collection<String> getAllAnnotations() {
        return Collections.unmodifiableList(List.of(
                FUSION_ID,
                FUSION_PAIR_ID,
                GENE_1,
                GENE_5P,
                GENE_3P,
                TRANSCRIPT,
                READ_COVERAGE_5P,
                READ_COVERAGE_3P,
                BREAKPOINT_DISTANCE,
                Z_SCORE_ESTIMATE,
                P_VALUE_ESTIMATE,
                Z_SCORE,
                P_VALUE,
                FILTER,
                FUSION_ID_HGVS,
                FUSION_CROSSING_READS,
                PROMISCUITY,
                FUSION_SPANNING_READS,
                ORIGINAL_BREAKPOINT_REGION,
                ORIGINAL_CHROMOSOME,
                COMPATIBLE_5_TRANSCRIPTS,
                COMPATIBLE_3_TRANSCRIPTS,
                BREAKPOINT_TYPE,
                EXON_SKIPPING,
                HAS_ALIGNING_CDS,
                FUSION_PLOT,
                EXOTIC_FUSION));
    }
}
