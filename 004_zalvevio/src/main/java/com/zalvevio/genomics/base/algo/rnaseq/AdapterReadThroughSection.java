/*
 * Gathers one adapter read-through percentage per sample into a map as sample report items arrive,
 * then turns that map into a one-row table whose cells are rated by the adapter-rate quality
 * check. When no sample supplied the value, it returns null and no table is added.
 */
package com.zalvevio.genomics.base.algo.rnaseq;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.genomics.base.algo.rnaseq.rna.RnaQualityChecks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the adapter read-through percentage of each sample and builds the "Adapter read-through" table.
 */
final class AdapterReadThroughSection implements SampleReportCollector {

    /**
     * Keyed by sample; buildFormatters also matches on the identity of this map to pick the
     * adapter-rate check.
     */
    private Map<SampleKey, Double> readThroughBySample = new HashMap<>();

    @Override
    public void collect(SampleReportTypedData data, SampleKey key, Set<SampleKey> allSamples) {

        SampleReportTables.collectSampleValue(data, key, ReportItemTypeRegistry.RNA_SEQ_READ_THROUGH_ADAPTERS_PERCENT, Double.class, allSamples, readThroughBySample);
    }

    @Override
    public ReportElement createElement(Set<SampleKey> allSamples) {
        if (hasNoData()) {
            return null;
        }

        // The list must hold this same map instance, because buildFormatters picks each row's
        // evaluator by reference comparison; its one entry lines up with the one row name.
        List<Map<SampleKey, ?>> valuesBySample = CreateList.of((Map<SampleKey, ?>) readThroughBySample);
        String valueRowName = "Estimated % containing read-through adapters";
        ReportCompositeElement table = SampleReportTables.buildTable(allSamples, valuesBySample, new String[]{valueRowName},
                buildFormatters(valuesBySample));
        table.setCaption("Adapter read-through");

        return table;
    }

    private boolean hasNoData() {
        return readThroughBySample.isEmpty();
    }

    private ValueEvaluator[] buildFormatters(List<Map<SampleKey, ?>> valuesBySample) {
        ValueEvaluator[] formatters = new ValueEvaluator[valuesBySample.size()];

        for (int i = 0; i < valuesBySample.size(); i++) {
            Map<SampleKey, ?> map = valuesBySample.get(i);

            // Uses reference equality, not equals, so the check applies only to the field's own
            // map, even if another row held equal values.
            if (map == readThroughBySample) {
                formatters[i] = value -> RnaQualityChecks.checkAdapterRate((Double) value);
            } else {
                formatters[i] = ValueEvaluator.PASS_THROUGH;
            }
        }
        return formatters;
    }
}
