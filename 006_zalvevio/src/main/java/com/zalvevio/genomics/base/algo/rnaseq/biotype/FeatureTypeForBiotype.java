/*
 * Tells BiotypeKey whether to match a feature's gene-level or transcript-level annotation key.
 */
package com.zalvevio.genomics.base.algo.rnaseq.biotype;

public enum FeatureTypeForBiotype {
    GENE,
    TRANSCRIPT
}
