/*
 * Names the kinds of trim outcome, plus a string key.
 */
package com.zalvevio.api.genomics.base.algo.trim;

public enum TrimResult {
    TRIMMED, TRIMMED_PAIRS, ORPHANS, NOT_TRIMMABLE;

    public static final String KEY = "trim algo result";
}
