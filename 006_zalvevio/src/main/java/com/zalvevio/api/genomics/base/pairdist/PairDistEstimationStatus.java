/*
 * Reports the outcome of a pair-distance estimation, each status with a fixed message.
 */
package com.zalvevio.api.genomics.base.pairdist;

public enum PairDistEstimationStatus {

    EVERYTHING_OKAY("OK"),
    NO_MATCHES("No reads mapped as pairs"),
    FEW_MATCHES("Few reads mapped as pairs so pair distance might not be accurate");

    
    private final String statusText;

    PairDistEstimationStatus(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return statusText;
    }
    
    /**
     * Returns the same text as getStatusText.
     */
    public String getShortStatusText() {
        return statusText;
    }
    
    /**
     * Returns the first status that is not OK, preferring s1. For example, FEW_MATCHES with
     * NO_MATCHES gives FEW_MATCHES, and OK with NO_MATCHES gives NO_MATCHES. The result is not
     * chosen by severity.
     */
    static  public PairDistEstimationStatus combine( PairDistEstimationStatus s1, PairDistEstimationStatus s2) {
        if( s1 != EVERYTHING_OKAY ) return s1;
        return s2;
    }
    
}
