/*
 * A named entry with an int count and a GC percentage as a double.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems;

public interface SampleReportGCInfo {
    public String getName();

    public int getCount();

    public double getGcPerc();
}
