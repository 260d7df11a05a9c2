/*
 * Holds the data a trim sample report is built from. That data is a list of trim input objects,
 * each pairing an input with its before- and after-trim length distributions, plus one typed-data
 * item supplied from outside. Subclasses read it through getTypedData and createTrimInputsData.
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

public abstract class TrimSampleReportCalculator
extends AbstractSampleReportCalculator {
    protected final List<TrimInputObject> trimInputs = new ArrayList<TrimInputObject>();
    protected SampleReportTypedData typedData;

    public void setTypedData(SampleReportTypedData typedData) {
        this.typedData = typedData;
    }

    public void addTrimInput(ClcObject inputObject, FrequencyDistribution fdPre, FrequencyDistribution fdPost) {
        // Inputs are appended in call order and never cleared here, so each call adds one more
        // entry to the report.
        this.trimInputs.add(FactoryManager.getInstance().getSampleReportFactory().createTrimInputObject(inputObject, fdPre, fdPost));
    }

    protected List<SampleReportDataItem> createDataItems() {
        // A new empty list on each call; no data items are collected for this report.
        return new ArrayList<SampleReportDataItem>();
    }

    protected SampleReportTypedData getTypedData() {
        return this.typedData;
    }

    protected SampleReportTypedData createTrimInputsData() {
        // Wraps all inputs added so far into a single typed-data element.
        return FactoryManager.getInstance().getSampleReportFactory().createTrimInputObjects(this.trimInputs);
    }
}
