/*
 * Pairs the sample built by a quantification run with its count report; the fields are final with
 * getters only, and the sample is null when quantify() ends with no sample rows.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

public class QuantificationResult
{

    private final SmallRnaSample sample;

    private final ReportElement report;

    public QuantificationResult(final SmallRnaSample sample, final ReportElement report)
    {
        this.sample = sample;
        this.report = report;
    }

    public SmallRnaSample getSample()
    {
        return sample;
    }

    public ReportElement getReport()
    {
        return report;
    }
}
