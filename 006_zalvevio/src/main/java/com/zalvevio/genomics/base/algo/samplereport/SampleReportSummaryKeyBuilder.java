/*
 * Fluent builder for SampleReportSummaryKey. It starts either from algorithm parameters plus a
 * unique key string or from an existing key, and done() yields a SampleReportSummaryKeyImpl that
 * takes the ordering strategy held here.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.progene.base.algo.report.OrderedReportStrategy;
import com.zalvevio.progene.base.algo.report.SameAsInputOrderedReportStrategy;

import java.util.Arrays;

public class SampleReportSummaryKeyBuilder extends AbstractKeyBuilder<String,SampleReportSummaryKeyBuilder>
{

    /**
     * Keeps the input order unless orderedReportStrategy() is called before done(). The field is
     * package-private so that SampleReportSummaryKeyImpl can read it.
     */
    OrderedReportStrategy orderedReportStrategy = SameAsInputOrderedReportStrategy.SAME_AS_INPUT;

    public SampleReportSummaryKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
    }

    public SampleReportSummaryKeyBuilder(SampleReportSummaryKey key)
    {
        super(key,SampleReportSummaryKeyImpl.class);
    }

    @Override
    public SampleReportSummaryKey done()
    {
        return new SampleReportSummaryKeyImpl(this);
    }

    @Override
    public SampleReportSummaryKeyBuilder defaultsTo(String... defaultValues)
    {
        // The varargs array is cloned because Arrays.asList is backed by the array it is given, so
        // later changes to the caller's array cannot reach the defaults.
        setDefaultValues(Arrays.asList(defaultValues.clone()));
        return this;
    }

    public SampleReportSummaryKeyBuilder orderedReportStrategy(OrderedReportStrategy orderedReportStrategy)
    {
        this.orderedReportStrategy = orderedReportStrategy;
        return this;
    }

}
