/*
 * Follows the same template as the plain report calculator, but for sample reports. The Activity
 * is set first, then the subclass computes typed data elements. Those elements are passed, with a
 * sample name and a metadata map, to the subclass's builder factory.
 */
package com.zalvevio.api.clc.algorithms.report;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;

import java.util.List;
import java.util.Map;

public abstract class AbstractSampleReportCalculator extends AbstractProgressMeasurable implements SampleReportCalculator {
    @Override
    public SampleReportBuilder createReport(Activity activity) throws InterruptedException{
        // Unlike the other entry points this form is not final, and it uses the literal sample
        // name "sampleId" with an empty metadata map from CreateMap.of().
        return createReport(activity, "sampleId", CreateMap.of());
    }

    @Override
    public final SampleReportBuilder createReport(
            Activity activity,
            String nameOfSample,
            Map<String, String> metaData) throws InterruptedException
    {
        setActivity(activity);
        return createReportBuilder(createReportElements(), nameOfSample, metaData);
    }
    @Override
    public final List<SampleReportTypedData> createReportElements(Activity pm) throws InterruptedException {
        setActivity(pm);
        return createReportElements();
    }
    /**
     * Receives the freshly computed elements together with the caller's name and metadata,
     * unchanged.
     */
    protected abstract SampleReportBuilder createReportBuilder(List<SampleReportTypedData> reportElements, String nameOfSample, Map<String, String> metaData) throws InterruptedException;
    protected abstract List<SampleReportTypedData> createReportElements() throws InterruptedException;
}
