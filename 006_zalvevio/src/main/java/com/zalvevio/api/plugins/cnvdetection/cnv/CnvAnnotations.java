package com.zalvevio.api.plugins.cnvdetection.cnv;

/**
 * Constant annotation names related to CNV detection
 */
public final class CnvAnnotations {

    /**
     * Hidden constructor.
     */
    private CnvAnnotations() { }

    /**
     * Whether or not a given CNV target is statistically useful.
     */
    public static final String CNV_TARGET_IS_STATISTICALLY_USEFUL = "Statistically useful";

    /**
     * Raw fold-change info
     */
    public static final String FOLD_CHANGE = "Fold-change (raw)";

    /**
     * Adjusted fold-change info
     */
    public static final String ADJUSTED_FOLD_CHANGE = "Fold-change (adjusted)";

    /**
     * P-value info
     */
    public static final String P_VALUE = "p-value";

    /**
     * Standard deviation info
     */
    public static final String RLR_STANDARD_DEVIATION = "Standard deviation";

}
