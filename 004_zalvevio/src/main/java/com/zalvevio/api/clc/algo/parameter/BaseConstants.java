package com.zalvevio.api.clc.algo.parameter;

import com.zalvevio.api.base.util.CreateList;

import java.util.Collections;
import java.util.List;

/**
 * Constants to be used by various products.
 */
public final class BaseConstants {
    /**
     * Name of the statistics test used in Workbench and the CLC Server.
     */
    public static final String STATISTICAL_ANALYSIS_NAME = "Differential Expression for Targeted RNA-Seq";
    /**
     * ID of the statistics algorithm test used in Workbench and the CLC Server.
     */
    public static final String STATISTICAL_ANALYSIS_ID = "diff_expr_targeted_rna_seq";
    /**
     * Name of the quantification algorithm used on the CLC Server.
     */
    public static final String QIASEQ_QUANTIFICATION_NAME = "Quantify QIAseq RNA";
    /**
     * ID of the quantification algorithm used on the CLC Server.
     */
    public static final String QIASEQ_QUANTIFICATION_ID = "quantify_qiaseq_rna";
    /**
     * The list of housekeeping genes for human samples.
     * The list is immutable.
     */
    public static final List<String> HUMAN_HKG = Collections.unmodifiableList(CreateList.of("C16orf13",
                                                            "FBRSL1",
                                                            "KIAA0586",
                                                            "MAP3K2",
                                                            "PPIE",
                                                            "PPIL2",
                                                            "RFX1",
                                                            "THAP3",
                                                            "ZBTB22",
                                                            "ZNF446"));
    /**
     * The list of housekeeping genes for mouse samples.
     * The list is immutable.
     */
    public static final List<String> MOUSE_HKG = Collections.unmodifiableList(CreateList.of("2700049A03Rik",
                                                            "Fbrsl1",
                                                            "Map3k2",
                                                            "Ppie",
                                                            "Ppil2",
                                                            "Rfx1",
                                                            "Thap3",
                                                            "Zbtb22",
                                                            "Zfp446"));
    /**
     * The maximum allowed median unique molecular index (UMI) count for negative controls.
     */
    public static final int MAX_CONTROL_UMI_COUNT = 9;
}
