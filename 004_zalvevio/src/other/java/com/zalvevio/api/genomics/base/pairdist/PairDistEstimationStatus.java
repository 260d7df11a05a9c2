/*
 * Outcome of a pair-distance estimation, each value with display text; the short and full text
 * getters return the same string.
 */
package com.zalvevio.api.genomics.base.pairdist;

public enum PairDistEstimationStatus {
    EVERYTHING_OKAY("OK"),
    NO_MATCHES("No reads mapped as pairs"),
    FEW_MATCHES("Few reads mapped as pairs so pair distance might not be accurate");

    private final String statusText;

    private PairDistEstimationStatus(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public String getShortStatusText() {
        return this.statusText;
    }

    /**
     * The first non-OK status wins: combine(FEW_MATCHES, NO_MATCHES) gives FEW_MATCHES, and
     * combine(EVERYTHING_OKAY, NO_MATCHES) gives NO_MATCHES.
     */
    public static PairDistEstimationStatus combine(PairDistEstimationStatus left, PairDistEstimationStatus right) {
        return left != EVERYTHING_OKAY ? left : right;
    }
}
