/*
 * Gathers two per-sample mapping percentages and the counting scheme text each sample reports,
 * then builds a two-row table. Schemes are grouped by their text. Under the table, a single shared
 * scheme is shown as its text, and differing schemes are replaced by a conflict warning. The table
 * is still built when only scheme text was collected.
 */
package com.zalvevio.genomics.base.algo.rnaseq;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the fragment counting statistics and counting schemes of each sample and builds the
 * "Fragment counting statistics" table.
 */
final class FragmentCountingSection implements SampleReportCollector {

    private Map<SampleKey, Double> fragmentsMappedToGenes = new HashMap<>();
    private Map<SampleKey, Double> intergenicPercent = new HashMap<>();
    /**
     * Maps each distinct scheme text to the samples that reported it; the number of keys decides
     * what conflictWarning shows.
     */
    private MapOfLists<String, SampleKey> countingSchemes = MapOfLists.createEmpty();

    @Override
    public void collect(SampleReportTypedData data, SampleKey key, Set<SampleKey> allSamples) {

        SampleReportTables.collectSampleValue(data, key, ReportItemTypeRegistry.RNA_SEQ_FRAGMENTS_MAPPED_TO_GENES_PERCENT, Double.class, allSamples, fragmentsMappedToGenes);
        SampleReportTables.collectSampleValue(data, key, ReportItemTypeRegistry.RNA_SEQ_INTERGENIC_PERCENT, Double.class, allSamples, intergenicPercent);

        // Scheme items are grouped by their text here rather than stored in a per-sample map.
        Object dataType = data.getReportType();
        if (dataType.equals(ReportItemTypeRegistry.RNA_SEQ_FRAGMENT_COUNTING_SCHEME_TEXT)) {
            addCountingScheme(key, (String) data.getData(String.class), allSamples);
        }
    }

    @Override
    public ReportElement createElement(Set<SampleKey> allSamples) {
        if (hasNoData()) {
            return null;
        }

        // The map order must match the row labels on the next line: fragments mapped to genes
        // first, then intergenic.
        List<Map<SampleKey, ?>> valuesBySample = CreateList.of((Map<SampleKey, ?>) fragmentsMappedToGenes, (Map<SampleKey, ?>) intergenicPercent);
        String[] valuesByRow = new String[]{"Mapped to genes %", "Mapped to intergenic %"};
        String title = "Fragment counting statistics";
        ReportCompositeElement table = SampleReportTables.buildTable(allSamples, valuesBySample, valuesByRow, buildFormatters(valuesBySample));
        table.setCaption(title);

        // With one scheme across all samples this returns that scheme's text rather than a
        // warning, so an element is added in that case too.
        ReportStringElement warning = conflictWarning(countingSchemes, "Warning: conflicting counting schemes in input samples.");
        if (warning != null) {
            table.addReportElement(warning);
        }

        return table;
    }

    private boolean hasNoData() {
        // A table is produced if either row has data or any scheme was seen.
        boolean noRows = fragmentsMappedToGenes.isEmpty() && intergenicPercent.isEmpty();
        boolean noSchemes = countingSchemes.asMap().isEmpty();
        return noRows && noSchemes;
    }

    private void addCountingScheme(SampleKey sampleKey, String scheme, Set<SampleKey> allSamples) {
        // Adds the sample to the shared set even when it reported nothing but a scheme, so the
        // calling algorithm treats its input as contributing.
        allSamples.add(sampleKey);
        countingSchemes.add(scheme, sampleKey);
    }

    private ValueEvaluator[] buildFormatters(List<Map<SampleKey, ?>> valuesBySample) {
        ValueEvaluator[] formatters = new ValueEvaluator[valuesBySample.size()];

        for (int i = 0; i < valuesBySample.size(); i++) {
            // Neither percentage row has a quality check, so each row gets the evaluator that
            // always reports OK.
            formatters[i] = ValueEvaluator.PASS_THROUGH;
        }
        return formatters;
    }

    /**
     * Return a {@code ReportStringElement} containing the single key if the given map has one key, or one with the
     * given message if the map has more than one key and the message is not empty. Otherwise, return {@code null}.
     */
    private static ReportStringElement conflictWarning(MapOfLists<String, SampleKey> map, String message) {

        if (map.asMap().keySet().size() == 1) {
            // With exactly one key, the first entry's key is that scheme's text.
            return new ReportStringElement(map.iterator().next().getKey());
        } else if (map.asMap().keySet().size() > 1) {
            if (message == null || message.isEmpty()) {
                return null;
            }
            return new ReportStringElement(message);
        }
        return null;
    }
}
