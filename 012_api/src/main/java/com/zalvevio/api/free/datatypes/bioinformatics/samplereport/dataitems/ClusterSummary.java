/*
 * Per-cluster totals of reads (int) and bases (long), each given overall and within the amplicon.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems;

public interface ClusterSummary {
    public String getName();

    public int getReadsInTotal();

    public int getReadsInAmplicon();

    public long getBasesInTotal();

    public long getBasesInAmplicon();

}
