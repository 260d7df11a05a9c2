/*
 * Defines collectors that receive per-sample report data through collect and later turn everything
 * gathered into one report element through createElement.
 */
package com.zalvevio.genomics.base.algo.rnaseq;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Set;

interface SampleReportCollector {

  void collect(SampleReportTypedData element, SampleKey key, Set<SampleKey> allKeys);

  ReportElement createElement(Set<SampleKey> allKeys);

}
