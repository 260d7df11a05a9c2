/*
 * Stores report summary elements in a string key: each element is turned into a string with
 * asString and read back with ReportSummaryElement.fromString. setSummaryElements sorts the
 * elements by ReportSummaryElement.COMPARATOR before storing them, so reads return that order
 * rather than the order given. The ordering strategy is taken from the builder once, at
 * construction.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractStringKey;
import com.zalvevio.progene.base.algo.report.OrderedReportStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SampleReportSummaryKeyImpl extends AbstractStringKey implements SampleReportSummaryKey
{
    public static final String INTERNAL_SEPARATOR = ";";

    private final OrderedReportStrategy orderedReportStrategy;

    protected SampleReportSummaryKeyImpl(SampleReportSummaryKeyBuilder builder)
    {
        super(builder);
        this.orderedReportStrategy = builder.orderedReportStrategy;
    }

    @Override
    public Collection<? extends ReportSummaryElement> getSummaryElements() {
        return getSummaryElementsInternal();
    }

    @Override
    public void setSummaryElements(Collection<? extends ReportSummaryElement> values)
    {
        // The input is copied into a new list before sorting, so the caller's collection is never
        // reordered.
        List<? extends ReportSummaryElement> ordered = new ArrayList<>(values);
        Collections.sort(ordered,ReportSummaryElement.COMPARATOR);
        setSummaryElementsInternal(ordered);
    }

    @Override
    public OrderedReportStrategy getOrderedReportStrategy() {
        return this.orderedReportStrategy;
    }

    List<? extends ReportSummaryElement> getSummaryElementsInternal()
    {
        // Each stored string is parsed back into one element, and the stored order is kept.
        List<String> stringValues = getAll();
        List<ReportSummaryElement> result = new ArrayList<>(stringValues.size());
        for (String stringValue : stringValues) {
            result.add(ReportSummaryElement.fromString(stringValue));
        }
        return result;
    }

    /**
     * Unlike setSummaryElements, this package-private setter does not sort; it stores the elements
     * in the order given.
     */
    void setSummaryElementsInternal(List<? extends ReportSummaryElement> values)
    {
        List<String> stringValues = new ArrayList<>(values.size());
        for (ReportSummaryElement value : values) {
            stringValues.add(value.asString());
        }
        putAll(stringValues);
    }
}
