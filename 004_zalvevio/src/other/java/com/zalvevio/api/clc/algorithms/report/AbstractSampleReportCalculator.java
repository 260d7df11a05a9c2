/*
 * Same template as the plain report calculator, but it yields a SampleReportBuilder. The activity
 * is set, the subclass computes the typed elements, and then the subclass builds the builder from
 * them using a sample-ID key and report options. Only the one-argument createReport is not final,
 * so a subclass may change its defaults.
 */
package com.zalvevio.api.clc.algorithms.report;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;

import java.util.List;
import java.util.Map;

public abstract class AbstractSampleReportCalculator  extends AbstractProgressMeasurable implements SampleReportCalculator{

    @Override
    public SampleReportBuilder createReport(Activity activity) throws InterruptedException {
        // Defaults used when the caller gives neither a key nor options.
        final String sampleIdKey = "sampleId";
        return createReport(activity, sampleIdKey, CreateMap.of());
    }

    @Override
    public final SampleReportBuilder createReport(Activity activity, String sampleIdKey, Map<String, String> reportOptions) throws InterruptedException {
        // The activity must be attached before createReportElements runs so that its progress is
        // reported against the right activity.
        setActivity(activity);
        final List<SampleReportTypedData> elements = createReportElements();
        return createReportBuilder(elements, sampleIdKey, reportOptions);
    }

    @Override
    public final List<SampleReportTypedData> createReportElements(Activity activity) throws InterruptedException {
        setActivity(activity);
        return createReportElements();
    }

    protected abstract SampleReportBuilder createReportBuilder(List<SampleReportTypedData> elements, String sampleIdKey, Map<String, String> reportOptions) throws InterruptedException;

    protected abstract List<SampleReportTypedData> createReportElements() throws InterruptedException;
}
