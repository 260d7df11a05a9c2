/*
 * Turns the collected trim sample data into a report builder. createReportElements gathers the
 * trim input list and the stored typed data. createReportBuilder puts each of these into one
 * typed-data target made with the given comment and annotations.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrimSampleReportBuilder
extends TrimSampleReportCalculator {
    @Override
    protected SampleReportBuilder createReportBuilder(List<SampleReportTypedData> typedData, String comment, Map<String, String> annotations) throws InterruptedException {
        SampleReportBuilder builder = FactoryManager.getInstance().getSampleReportFactory().createReportBuilder();
        Target dataTarget = builder.createDataItemsBuilder().createTypedDataTarget(comment, annotations);
        // Elements are put in list order, so the trim inputs come before the typed data.
        for (SampleReportTypedData element : typedData) {
            dataTarget.put(element);
        }
        return builder;
    }

    @Override
    protected List<SampleReportTypedData> createReportElements() throws InterruptedException {
        ArrayList<SampleReportTypedData> reportData = new ArrayList<SampleReportTypedData>();
        reportData.add(this.createTrimInputsData());
        // getTypedData returns only what setTypedData stored, so it should be set before building.
        reportData.add(this.getTypedData());
        return reportData;
    }
}
