/*
 * Builds a table of biotype percentages per sample: each fractions item is spread into a
 * per-biotype map of sample to percentage. At report time the biotypes are ordered by their mean
 * over samples, largest first. That one sorted list drives the row names, the per-row sample maps
 * and the evaluators, so all three stay aligned by index. Samples lacking a biotype show 0.0, and
 * only the rRNA row is rated by a quality check.
 */
package com.zalvevio.genomics.base.algo.rnaseq;

import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.genomics.base.algo.rnaseq.rna.RnaQualityChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the biotype fractions of each sample and builds the "Distribution of biotypes" table.
 */
final class BiotypeDistributionSection implements SampleReportCollector {

    /**
     * The outer key is the biotype name; the inner map holds that biotype's percentage, already
     * multiplied by 100, for each sample that reported it.
     */
    private Map<String, Map<SampleKey, Double>> valuesByBiotype = new HashMap<>();

    @Override
    public void collect(SampleReportTypedData data, SampleKey key, Set<SampleKey> allSamples) {
        collectBiotypes(data, key, allSamples);
    }

    private void collectBiotypes(SampleReportTypedData data, SampleKey key, Set<SampleKey> allSamples) {
        Object dataType = data.getReportType();
        // Other item types are ignored, and only this item type registers the sample in the shared
        // set.
        if (dataType.equals(ReportItemTypeRegistry.RNA_SEQ_BIOTYPES_FRACTIONS)) {
            @SuppressWarnings("unchecked")
            Map<String, Double> fractionsMap = (Map<String, Double>) data.getData(Map.class);
            allSamples.add(key);
            addSampleFractions(key, fractionsMap, valuesByBiotype);
        }
    }

    private void addSampleFractions(SampleKey key, Map<String, Double> fractionsMap, Map<String, Map<SampleKey, Double>> valuesByBiotype2) {
        for (Map.Entry<String, Double> entry : fractionsMap.entrySet()) {
            String biotype = entry.getKey();
            Double fraction = entry.getValue();
            addValue(biotype, key, fraction);
        }
    }

    private void addValue(String biotype, SampleKey key, Double fraction) {
        // The inner map is created the first time a biotype is seen, so the outer map only holds
        // biotypes that some sample reported.
        if (!valuesByBiotype.containsKey(biotype)) {
            Map<SampleKey, Double> item = new HashMap<>();
            valuesByBiotype.put(biotype, item);
        }
        // Fractions become percentages, so 0.034 gives 3.4; a second value for the same sample and
        // biotype overwrites the first.
        Double percentage = fraction * 100;
        Map<SampleKey, Double> valuesBySample = valuesByBiotype.get(biotype);
        valuesBySample.put(key, percentage);
    }

    @Override
    public ReportElement createElement(Set<SampleKey> allSamples) {
        if (hasNoData()) {
            return null;
        }

        final Map<String, Double> averageByBiotype = averageByBiotype();
        List<String> biotypes = biotypesWithAverage(averageByBiotype);

        // Sorts in descending order by comparing value2 to value1; with averages of 80.0 for
        // protein_coding and 2.5 for rRNA, protein_coding comes first.
        Collections.sort(biotypes, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Double value1 = averageByBiotype.get(o1);
                Double value2 = averageByBiotype.get(o2);
                return value2.compareTo(value1);
            }
        });
        // Built from the sorted list, so map i, row name i and evaluator i all refer to the same
        // biotype.
        List<Map<SampleKey, ?>> valuesBySample = buildSampleValues(allSamples, biotypes);
        ValueEvaluator[] evaluators = buildFormatters(biotypes);
        ReportCompositeElement table = SampleReportTables.buildTable(allSamples, valuesBySample, biotypes.toArray(new String[biotypes.size()]), evaluators);
        table.setCaption("Distribution of biotypes");

        return table;
    }

    private boolean hasNoData() {
        return valuesByBiotype.isEmpty();
    }

    private Map<String, Double> averageByBiotype() {
        final Map<String, Double> transcriptTypeAverage = new HashMap<>();

        for (Map.Entry<String, Map<SampleKey, Double>> entry : valuesByBiotype.entrySet()) {
            String biotype = entry.getKey();
            Map<SampleKey, Double> values = entry.getValue();

            double average = 0.0;
            int countsNotNull = 0;
            for (Double value : values.values()) {
                if (value != null && Double.isFinite(value)) {
                    average += value;
                    countsNotNull++;
                }
            }
            // Dividing only when the sum is positive keeps a biotype with no finite values at 0.0
            // instead of computing 0/0. For example, values 10.0, 20.0 and NaN sum to 30.0 over 2
            // counted values, giving 15.0.
            if (average > 0) {
                average = average / countsNotNull;
            }
            transcriptTypeAverage.put(biotype, average);
        }
        return transcriptTypeAverage;
    }

    private List<Map<SampleKey, ?>> buildSampleValues(Set<SampleKey> allSamples, List<String> biotypes) {
        List<Map<SampleKey, ?>> valuesBySample = new ArrayList<>();
        for (String biotype : biotypes) {
            Map<SampleKey, Double> sampleValueMap = new HashMap<>();
            // Iterates the shared sample set, which can include samples registered by other
            // collectors, so every column gets a value in every biotype row.
            for (SampleKey key : allSamples) {
                Double value = valuesByBiotype.get(biotype).get(key);
                if (value != null) {
                    sampleValueMap.put(key, value);
                } else {
                    // default to "0.0" for missing values
                    sampleValueMap.put(key, 0.0d);
                }
            }
            valuesBySample.add(sampleValueMap);
        }
        return valuesBySample;
    }

    private List<String> biotypesWithAverage(Map<String, Double> averageByBiotype) {
        Set<String> keys = valuesByBiotype.keySet();
        List<String> filteredBiotypes = new ArrayList<>(keys.size());
        for (String biotype : keys) {
            Double avg = averageByBiotype.get(biotype);
            if (avg == null) {
                continue;
            }
            filteredBiotypes.add(biotype);
        }
        return filteredBiotypes;
    }

    private ValueEvaluator[] buildFormatters(List<String> biotypes) {
        ValueEvaluator[] formatters = new ValueEvaluator[biotypes.size()];

        for (int i = 0; i < biotypes.size(); i++) {
            // Matched by the biotype name equal to FeatureTypes.RRNA, so only that row gets the
            // rRNA-rate check and the other rows report OK.
            if (biotypes.get(i).equals(FeatureTypes.RRNA)) {
                formatters[i] = value -> RnaQualityChecks.checkRrnaRate((Double) value);
            } else {
                formatters[i] = ValueEvaluator.PASS_THROUGH;
            }
        }
        return formatters;
    }
}
