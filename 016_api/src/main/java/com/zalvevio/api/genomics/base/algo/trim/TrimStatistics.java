/*
 * Exposes trim statistics as text descriptions and as count arrays looked up by a string.
 */
package com.zalvevio.api.genomics.base.algo.trim;

import java.util.List;

public interface TrimStatistics {

    List<String> getDescriptions();

    List<String> getShortDescription();

    long[] getStatistics(String s);
}
