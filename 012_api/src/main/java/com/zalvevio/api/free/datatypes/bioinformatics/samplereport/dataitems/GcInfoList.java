/*
 * Exposes a list of SampleReportGCInfo records: name, count and GC percentage.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems;

import java.util.List;

public interface GcInfoList {

    public List<SampleReportGCInfo> getGcInfo();
}
