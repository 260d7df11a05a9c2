/*
 * Gathers six per-sample values, the total read count and five single-end and paired mapping
 * percentages, then builds a six-row table followed by a note that paired data counts two reads
 * per pair. Rows follow a fixed order shared by the map list, the label array and the evaluators.
 * The broken-pair row and both unmapped rows are rated by quality checks.
 */
package com.zalvevio.genomics.base.algo.rnaseq;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.genomics.base.algo.rnaseq.rna.RnaQualityChecks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the read count statistics of each sample and builds the "Read count statistics" table.
 */
final class ReadCountSection implements SampleReportCollector {

    /**
     * This is the only row holding Long values; the others hold Double percentages.
     */
    private Map<SampleKey, Long> readCounts = new HashMap<>();
    private Map<SampleKey, Double> singleMappedPercent = new HashMap<>();
    private Map<SampleKey, Double> singleUnmappedPercent = new HashMap<>();
    private Map<SampleKey, Double> pairedMappedPercent = new HashMap<>();
    private Map<SampleKey, Double> brokenPairPercent = new HashMap<>();
    private Map<SampleKey, Double> pairedUnmappedPercent = new HashMap<>();

    @Override
    public void collect(SampleReportTypedData data, SampleKey key, Set<SampleKey> allSamples) {
        SampleReportTables.collectSampleValue(data, key, ReportItemTypeRegistry.RNA_SEQ_TOTAL_READS, Long.class, allSamples, readCounts);
        SampleReportTables.collectSampleValue(data, key, ReportItemTypeRegistry.RNA_SEQ_SINGLE_MAPPED_PERCENT, Double.class, allSamples, singleMappedPercent);
        SampleReportTables.collectSampleValue(data, key, ReportItemTypeRegistry.RNA_SEQ_NOT_MAPPED_SINGLE_PERCENT, Double.class, allSamples, singleUnmappedPercent);
        SampleReportTables.collectSampleValue(data, key, ReportItemTypeRegistry.RNA_SEQ_MAPPED_PAIRED_PERCENT, Double.class, allSamples, pairedMappedPercent);
        SampleReportTables.collectSampleValue(data, key, ReportItemTypeRegistry.RNA_SEQ_BROKEN_PAIR_PERCENT, Double.class, allSamples, brokenPairPercent);
        SampleReportTables.collectSampleValue(data, key, ReportItemTypeRegistry.RNA_SEQ_NOT_MAPPED_PAIRED_PERCENT, Double.class, allSamples, pairedUnmappedPercent);
    }

    @Override
    public ReportElement createElement(Set<SampleKey> allSamples) {
        if (hasNoData()) {
            return null;
        }

        // Casting the first element fixes the list's element type so the remaining Double maps
        // fit; positions here must match valuesByRow one to one.
        List<Map<SampleKey, ?>> valuesBySamples = CreateList.of(
                (Map<SampleKey, ?>) readCounts,
                singleMappedPercent,
                singleUnmappedPercent,
                pairedMappedPercent,
                brokenPairPercent,
                pairedUnmappedPercent
        );
        String[] valuesByRow = new String[]{"Read count", "Single, mapped %", "Single, unmapped %",
            "Paired, mapped pairs %", "Paired, broken pairs %", "Paired, not mapped %"};
        // Built from the same list, so evaluator i rates the values of map i.
        final ValueEvaluator[] formatters = buildFormatters(valuesBySamples);

        String title = "Read count statistics";
        ReportCompositeElement table = SampleReportTables.buildTable(allSamples, valuesBySamples, valuesByRow, formatters);
        table.setCaption(title);

        String message = "For paired data, there are two reads in a pair.";
        // The note is added whenever the table is built, whether or not any paired values were
        // collected.
        table.addReportElement(new ReportStringElement(message));

        return table;
    }

    private boolean hasNoData() {
        // A table appears as soon as any one of the six maps has a value.
        return readCounts.isEmpty() && singleMappedPercent.isEmpty() && singleUnmappedPercent.isEmpty()
                && pairedMappedPercent.isEmpty() && brokenPairPercent.isEmpty() && pairedUnmappedPercent.isEmpty();
    }

    private ValueEvaluator[] buildFormatters(List<Map<SampleKey, ?>> valuesBySamples) {
        // There is one evaluator per row, sized from the list, so adding a row to valuesBySamples
        // needs no change here.
        ValueEvaluator[] formatters = new ValueEvaluator[valuesBySamples.size()];

        for (int i = 0; i < valuesBySamples.size(); i++) {
            Map<SampleKey, ?> map = valuesBySamples.get(i);

            // Evaluators are chosen by map identity, so the list must hold these field instances
            // themselves.
            if (map == brokenPairPercent) {
                formatters[i] = value -> RnaQualityChecks.checkBrokenPairRate((Double) value);
            } else if (map == singleUnmappedPercent || map == pairedUnmappedPercent) {
                formatters[i] = value -> RnaQualityChecks.checkUnmappedRate((Double) value);
            } else {
                formatters[i] = ValueEvaluator.PASS_THROUGH;
            }
        }
        return formatters;
    }
}
