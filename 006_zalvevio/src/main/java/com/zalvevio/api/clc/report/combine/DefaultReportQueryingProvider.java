/*
 * Default ReportQueryingProvider that delegates each report to the static ReportQuerying.forReport
 * factory.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.free.datatypes.report.Report;

public class DefaultReportQueryingProvider
    implements
        ReportQueryingProvider
{

    /**
     * This instance has no fields, so one shared instance can serve every caller.
     */
    public final static ReportQueryingProvider DEFAULT_INSTANCE
        = new DefaultReportQueryingProvider();

    public DefaultReportQueryingProvider()
    {
    }

    @Override
    public ReportQuerying forReport(
        final Report report )
    {
        return ReportQuerying.forReport( report );
    }

}
