/*
 * Key strings that name the miRNA quantification parameter group and its miRBase and species
 * entries.
 */
package com.zalvevio.api.genomics.base.smallrnaanalysis;

public class QuantifySmallRnaParameterKeys {

    public static final String PARAMETER_CLASS_KEY = "micro_rna_quantification_parameters";
    public static final String MIRBASE = "mirbase";
    public static final String SELECTED_SPECIES = "selected-species";
}
