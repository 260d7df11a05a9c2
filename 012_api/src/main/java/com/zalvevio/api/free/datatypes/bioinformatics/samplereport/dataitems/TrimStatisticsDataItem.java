/*
 * Exposes two description lists and a long array of statistics looked up by a String key.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems;

import java.util.List;

public interface TrimStatisticsDataItem {

    public List<String> getDescriptions();

    public List<String> getShortDescription();

    public long[] getStatistics(String key);
}
