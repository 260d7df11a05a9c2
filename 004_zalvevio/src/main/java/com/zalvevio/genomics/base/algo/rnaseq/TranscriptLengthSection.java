/*
 * Gathers two per-sample transcript length values, the coverage bias and the percentage of reads
 * on very long transcripts, and builds a two-row table. The bias row is listed first, and each row
 * is rated by its own quality check, picked by map identity.
 */
package com.zalvevio.genomics.base.algo.rnaseq;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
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
 * Collects the transcript length coverage values of each sample and builds the "Transcript length coverage" table.
 */
final class TranscriptLengthSection implements SampleReportCollector {

    /**
     * Holds the percentage of reads mapping to transcripts longer than 10,000 bp, per sample.
     */
    private Map<SampleKey, Double> transcriptLongCoverage = new HashMap<>();
    /**
     * Holds the difference between average 3' and 5' normalized counts, per sample; it is rated
     * against the unbiased setting.
     */
    private Map<SampleKey, Double> coverageBias = new HashMap<>();

    @Override
    public void collect(SampleReportTypedData data, SampleKey key, Set<SampleKey> allSamples) {
        SampleReportTables.collectSampleValue(data, key, ReportItemTypeRegistry.RNA_SEQ_LENGTH_COVERAGE_PERCENTAGE_MAPPING_TO_VERY_LONG, Double.class, allSamples, transcriptLongCoverage);
        SampleReportTables.collectSampleValue(data, key, ReportItemTypeRegistry.RNA_SEQ_LENGTH_COVERAGE_BIAS_VALUE, Double.class, allSamples, coverageBias);
    }

    @Override
    public ReportElement createElement(Set<SampleKey> allSamples) {
        if (hasNoData()) {
            return null;
        }

        // Bias comes first, then long-transcript coverage; this order must match valuesByRow
        // below.
        List<Map<SampleKey, ?>> valuesBySample = CreateList.of((Map<SampleKey, ?>) coverageBias, transcriptLongCoverage);
        String[] valuesByRow = new String[]{
            "Difference between average 3\u2019 and 5\u2019 normalized counts",
            "% reads mapping to transcripts that are longer than 10,000 bp"
        };
        ValueEvaluator[] evaluators = buildFormatters(valuesBySample);
        // Rows, labels and evaluators are parallel sequences of two entries.
        ReportCompositeElement table = SampleReportTables.buildTable(allSamples, valuesBySample, valuesByRow, evaluators);
        table.setCaption("Transcript length coverage");
        return table;
    }

    private boolean hasNoData() {
        // Either value alone is enough to build the table.
        return transcriptLongCoverage.isEmpty() && coverageBias.isEmpty();
    }

    private ValueEvaluator[] buildFormatters(List<Map<SampleKey, ?>> valuesBySample) {
        ValueEvaluator[] formatters = new ValueEvaluator[valuesBySample.size()];

        for (int i = 0; i < valuesBySample.size(); i++) {
            Map<SampleKey, ?> map = valuesBySample.get(i);

            // Uses reference comparison, so the list from createElement must hold these same field
            // maps.
            if (map == transcriptLongCoverage) {
                formatters[i] = value -> RnaQualityChecks.checkLongFeatureRate((Double) value);
            } else if (map == coverageBias) {
                // The expected bias passed is fixed at UNBIASED for every sample.
                formatters[i] = value -> RnaQualityChecks.checkCoverageBias((Double) value, RnaSeqInterpreter.CoverageBias.UNBIASED);
            } else {
                formatters[i] = ValueEvaluator.PASS_THROUGH;
            }
        }
        return formatters;
    }
}
