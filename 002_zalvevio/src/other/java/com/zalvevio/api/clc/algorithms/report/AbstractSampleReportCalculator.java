/*
 * Sample-report counterpart of the report base. Each public entry sets the parent activity as the
 * progress measurer and asks the subclass for typed elements. For full reports it then passes
 * those elements, with the labelling options, to the subclass builder hook.
 */
package com.zalvevio.api.clc.algorithms.report;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;

import java.util.List;
import java.util.Map;

public abstract class AbstractSampleReportCalculator extends AbstractProgressMeasurable
        implements SampleReportCalculator {

    /**
     * Default entry that uses the label "sampleId" and an empty field-to-label map. It is not
     * final, so subclasses may replace these defaults.
     */
    public SampleReportBuilder createReport(Activity parent) throws InterruptedException {
        return createReport(parent, "sampleId", CreateMap.<String, String>of());
    }

    /**
     * Final, so the measurer is always set before createReportElements runs. The label and the map
     * go unchanged to createReportBuilder.
     */
    public final SampleReportBuilder createReport(Activity parent, String sampleIdLabel, Map<String, String> fieldToLabelMap) throws InterruptedException {
        setProgressMeasurer(parent);
        return createReportBuilder(createReportElements(), sampleIdLabel, fieldToLabelMap);
    }

    public final List<SampleReportTypedData> createReportElements(Activity progressMeasurer) throws InterruptedException {
        setProgressMeasurer(progressMeasurer);
        return createReportElements();
    }

    /**
     * Receives elements already computed under the current measurer and turns them into a builder
     * using the given label and mapping.
     */
    protected abstract SampleReportBuilder createReportBuilder(List<SampleReportTypedData> elements, String sampleIdLabel,
                                                               Map<String, String> fieldToLabelMap)
            throws InterruptedException;

    protected abstract List<SampleReportTypedData> createReportElements()
            throws InterruptedException;
}
