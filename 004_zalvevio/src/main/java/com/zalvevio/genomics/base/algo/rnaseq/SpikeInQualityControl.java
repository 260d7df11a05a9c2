/*
 * Gathers six spike-in metrics per sample into separate maps and renders them as a single
 * "Spike-in quality control" table. collect offers each incoming data item to collectSampleValue
 * once per metric, and only a match on item type stores a value. createElement runs after
 * collection. It returns null if nothing was stored; otherwise it merges detected and total counts
 * into one text column. It then passes five maps, in the same order as their titles, to
 * SampleReportTables.buildTable, with quality checks attached to the correlation and read-count
 * columns.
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

final class SpikeInQualityControl implements SampleReportCollector {

  // Total number of spike-ins
  private Map<SampleKey, Integer> numberOfSpikeIns;
  // Number of spike-ins detected
  private Map<SampleKey, Integer> detectedSpikeIns;
  // Coefficient of Correlation
  private Map<SampleKey, Double> coefficientOfCorrelation;
  // Reads mapped to spike-ins
  private Map<SampleKey, Long> readsMappedToSpikeIns;
  // Percent reads mapped to spike-ins
  private Map<SampleKey, Double> percentReadsMappedToSpikeIns;
  // Lower limit of detection
  private Map<SampleKey, Double> lowerLimitOfDetection;

  /**
   * Each instance starts empty and accumulates values across all collect calls until createElement
   * reads them.
   */
  public SpikeInQualityControl() {
    numberOfSpikeIns = new HashMap<SampleKey, Integer>();
    detectedSpikeIns = new HashMap<SampleKey, Integer>();
    coefficientOfCorrelation = new HashMap<SampleKey, Double>();
    readsMappedToSpikeIns = new HashMap<SampleKey, Long>();
    percentReadsMappedToSpikeIns = new HashMap<SampleKey, Double>();
    lowerLimitOfDetection = new HashMap<SampleKey, Double>();
  }

  /**
   * An item whose report type matches a metric but whose data has a different class makes
   * collectSampleValue throw IllegalArgumentException.
   */
  @Override
  public void collect(SampleReportTypedData element, SampleKey key, Set<SampleKey> allKeys) {
    SampleReportTables.collectSampleValue(element, key, ReportItemTypeRegistry.RNA_SEQ_NUMBER_OF_SPIKE_INS, Integer.class, allKeys, numberOfSpikeIns);
    SampleReportTables.collectSampleValue(element, key, ReportItemTypeRegistry.RNA_SEQ_DETECTED_SPIKE_INS, Integer.class, allKeys, detectedSpikeIns);
    SampleReportTables.collectSampleValue(element, key, ReportItemTypeRegistry.RNA_SEQ_SPIKE_IN_COEFFICIENT_OF_CORRELATION, Double.class, allKeys, coefficientOfCorrelation);
    SampleReportTables.collectSampleValue(element, key, ReportItemTypeRegistry.RNA_SEQ_READS_MAPPED_TO_SPIKE_INS, Long.class, allKeys, readsMappedToSpikeIns);
    SampleReportTables.collectSampleValue(element, key, ReportItemTypeRegistry.RNA_SEQ_PERCENT_READS_MAPPED_TO_SPIKE_INS, Double.class, allKeys, percentReadsMappedToSpikeIns);
    SampleReportTables.collectSampleValue(element, key, ReportItemTypeRegistry.RNA_SEQ_SPIKE_IN_LOWER_LIMIT_OF_DETECTION, Double.class, allKeys, lowerLimitOfDetection);
  }

  @Override
  public ReportElement createElement(Set<SampleKey> allKeys) {
    // Callers must handle a null result, which means no sample had any spike-in metric.
    if (hasNoData()) {
      return null;
    }

    // Entries are made only for samples with a detected count. For example, 18 detected out of 23
    // gives "18/23", while a missing total gives "N/A". A sample with only a total gets no entry,
    // so its cell is shown as "N/A" by buildTable.
    Map<SampleKey, String> totalSpikeIn = new HashMap<SampleKey, String>();

    Set<Map.Entry<SampleKey, Integer>> entrySet = detectedSpikeIns.entrySet();
    for (Map.Entry<SampleKey, Integer> entry : entrySet) {
      SampleKey key = entry.getKey();
      Integer spikeInsDetected = entry.getValue();
      Integer numberOfSpikeInsInSample = numberOfSpikeIns.get(key);
      String spikeInsUsedFormatted;
      if (numberOfSpikeInsInSample == null) {
        spikeInsUsedFormatted = "N/A";
      } else {
        spikeInsUsedFormatted = spikeInsDetected + "/" + numberOfSpikeInsInSample;
      }
      totalSpikeIn.put(key, spikeInsUsedFormatted);
    }

    // The list order must match the title order passed to buildTable. The two raw count maps are
    // not listed because their values appear only through totalSpikeIn.
    List<Map<SampleKey, ?>> maps = CreateList.of(totalSpikeIn, coefficientOfCorrelation, readsMappedToSpikeIns,
        percentReadsMappedToSpikeIns, lowerLimitOfDetection);
    ReportCompositeElement element = SampleReportTables.buildTable(allKeys, maps, new String[]{"Detected spike-ins",
        "R\u00b2", "Reads mapped to spike-ins", "% of reads mapped to spike-ins", "Lower limit of detection (attomoles/\u03bcL)"}, evaluatorsFor(maps));
    element.setCaption("Spike-in quality control");
    return element;
  }

  /**
   * Columns are recognised by reference equality with the fields, so reordering the list keeps
   * each check on its column. A copied map would fall through to PASS_THROUGH. The casts rely on
   * those maps holding Long and Double values. Both checks run with the CORRELATION_AND_READCOUNT
   * method.
   */
  private ValueEvaluator[] evaluatorsFor(List<Map<SampleKey, ?>> maps) {
    ValueEvaluator[] evaluators = new ValueEvaluator[maps.size()];
    for (int i = 0; i < maps.size(); i++) {
      Map<SampleKey, ?> map = maps.get(i);
      if (map == readsMappedToSpikeIns) {
        evaluators[i] = value -> {
          long readCount = (Long) value;
          return RnaQualityChecks.checkSpikeInReadCount(readCount, RnaSeqInterpreter.SpikeInEvaluationMethod.CORRELATION_AND_READCOUNT);
        };
      } else if (map == coefficientOfCorrelation) {
        evaluators[i] = value -> {
          double correlation = (Double) value;
          return RnaQualityChecks.checkSpikeInCorrelation(correlation, RnaSeqInterpreter.SpikeInEvaluationMethod.CORRELATION_AND_READCOUNT);
        };
      } else {
        evaluators[i] = ValueEvaluator.PASS_THROUGH;
      }
    }
    return evaluators;
  }

  /**
   * This is true only when all six maps are empty, so a single stored value in any metric is
   * enough to produce a table.
   */
  private boolean hasNoData() {
    return numberOfSpikeIns.isEmpty() && detectedSpikeIns.isEmpty() && coefficientOfCorrelation.isEmpty()
        && readsMappedToSpikeIns.isEmpty() && percentReadsMappedToSpikeIns.isEmpty()
        && lowerLimitOfDetection.isEmpty();
  }
}
