/*
 * Base for trimming sample reports. It gathers one entry per trimmed input object, each built from
 * before- and after-trim frequency distributions, together with a statistics item supplied by the
 * caller, and hands them to the report superclass through its create hooks. The report has no
 * front-page elements.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.algorithms.report.AbstractSampleReportCalculator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.TrimInputObject;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTrimSampleReportCalculator extends AbstractSampleReportCalculator {

    protected final List<TrimInputObject> input = new ArrayList<TrimInputObject>();
    /**
     * Null until addStats is called, and createStatisticsItem returns whatever is held here.
     */
    protected SampleReportTypedData stats;

    /**
     * Replaces any earlier statistics instead of merging with them.
     */
    public void addStats(SampleReportTypedData stats){
        this.stats = stats;
    }

    /**
     * Entries are kept in call order and are all passed to the input-objects item.
     */
    public void addInputObject(ClcObject obj, FrequencyDistribution in, FrequencyDistribution out){
        input.add( FactoryManager.getInstance().getSampleReportFactory().createTrimInputObject(
                obj,
                in,
                out
        ));
    }

    protected List<SampleReportDataItem> createFrontPageElements() {
        return new ArrayList<SampleReportDataItem>();
    }

    protected SampleReportTypedData createStatisticsItem() {
        return this.stats;
    }


    protected SampleReportTypedData createInputObjectsItem() {
        return FactoryManager.getInstance().getSampleReportFactory().createTrimInputObjects(this.input);
    }


    /**
     * Holds the input object's name and FrequencyDistribution objects built from the pre- and
     * post-trim distributions.
     */
    static class InputObjectCopy{
        final FrequencyDistribution fdpre;
        final FrequencyDistribution fdpost;
        final String name;

        private InputObjectCopy(ClcObject obj, FrequencyDistribution in, FrequencyDistribution out){
            this.fdpre = new FrequencyDistribution(in);
            this.fdpost = new FrequencyDistribution(out);
            this.name = obj.getName();
        }
    }
}
