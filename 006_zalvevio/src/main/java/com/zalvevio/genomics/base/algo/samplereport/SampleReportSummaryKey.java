/*
 * Declares a string-valued parameter key that stores report summary elements and exposes an
 * OrderedReportStrategy for the sample reports.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.progene.base.algo.report.OrderedReportStrategy;

import java.util.Collection;

public interface SampleReportSummaryKey extends Key<String>
{
    Collection<? extends ReportSummaryElement> getSummaryElements();

    void setSummaryElements(Collection<? extends ReportSummaryElement> values);

    OrderedReportStrategy getOrderedReportStrategy();
}
