/*
 * Empty ConvertedMatchResult, whose shared instance NullMultiAlignMatchResultConverter returns for
 * every conversion.
 */
package com.zalvevio.api.genomics.base.rnaseq.match;

public class NullConvertedMatchResult implements ConvertedMatchResult {
    
    /** Singleton instance */
    public static final ConvertedMatchResult NULL_INSTANCE = new NullConvertedMatchResult();
    
}
