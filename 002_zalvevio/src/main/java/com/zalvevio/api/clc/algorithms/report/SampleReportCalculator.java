/*
 * Declares how sample reports are produced under a parent activity, and the calls can be
 * interrupted. A caller gets either a SampleReportBuilder, optionally with a sample-id label and a
 * field-to-label mapping, or the raw list of typed elements.
 */
package com.zalvevio.api.clc.algorithms.report;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;

import java.util.List;
import java.util.Map;

public interface SampleReportCalculator {
    public SampleReportBuilder createReport(Activity parent) throws InterruptedException;

    public SampleReportBuilder createReport(Activity parent, String sampleIdLabel, Map<String, String> fieldToLabelMap) throws InterruptedException;

    public List<SampleReportTypedData> createReportElements(Activity parent) throws InterruptedException;
}
