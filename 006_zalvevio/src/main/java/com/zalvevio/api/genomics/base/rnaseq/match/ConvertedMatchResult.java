package com.zalvevio.api.genomics.base.rnaseq.match;

/**
 * Represents a converted alignment result.
 *
 */
public interface ConvertedMatchResult {
    
}
