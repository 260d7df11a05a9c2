/*
 * Builds a trim sample report from two typed data items: the input objects item followed by the
 * statistics item. createReportBuilder gets a builder from the global FactoryManager's sample
 * report factory. It creates a typed data target for the sample id and properties map, then puts
 * each item into it in list order.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrimSampleReportCalculator extends AbstractTrimSampleReportCalculator {
    @Override
    protected SampleReportBuilder createReportBuilder(List<SampleReportTypedData> elements, String sampleId, Map<String, String> propertiesMap) throws InterruptedException {
        SampleReportBuilder sampleReportBuilder = FactoryManager.getInstance().getSampleReportFactory().createReportBuilder();
        DataItemsBuilder dataItemsBuilder = sampleReportBuilder.createDataItemsBuilder();
        Target<SampleReportTypedData> typedDataTarget = dataItemsBuilder.createTypedDataTarget(sampleId, propertiesMap);
        // Items are put one at a time in the list order that createReportElements fixes.
        for (SampleReportTypedData item : elements) {
            typedDataTarget.put(item);
        }
        return sampleReportBuilder;
    }

    @Override
    protected List<SampleReportTypedData> createReportElements() throws InterruptedException {
        List<SampleReportTypedData> elements = new ArrayList<SampleReportTypedData>();
        // The input item is added first and the statistics item second, and the builder receives
        // them in that order.
        elements.add(createInputObjectsItem());
        elements.add(createStatisticsItem());
        return elements;
    }
}
