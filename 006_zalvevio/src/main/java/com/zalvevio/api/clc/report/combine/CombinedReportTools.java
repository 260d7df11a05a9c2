/*
 * Classifies reports as combined or sample reports by comparing their identifiers with the two
 * constants in CombinedReportIdentifiers. The Report overloads read the identifier and delegate to
 * the identifier overloads, so classification rests entirely on identifier equality.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.Collection;
import java.util.List;

public class CombinedReportTools
{
    public static boolean isCombinedOrSampleReport(
        final Report report )
    {
        return isCombinedOrSampleReport( report.getIdentifier() );
    }

    public static boolean isCombinedOrSampleReport(
        final ReportIdentifier reportIdentifier )
    {
        return isCombinedReport( reportIdentifier ) || isSampleReport( reportIdentifier );
    }

    public static boolean isCombinedReport(
        final Report report )
    {
        return isCombinedReport( report.getIdentifier() );
    }

    public static boolean isCombinedReport(
        final ReportIdentifier reportIdentifier )
    {
        // Because equals is called on the constant, a null identifier yields false rather than
        // throwing; the Report overloads still need a non-null report.
        return CombinedReportIdentifiers.COMBINED_REPORT.equals( reportIdentifier );
    }


    public static boolean isSampleReport(
        final Report report )
    {
        return isSampleReport( report.getIdentifier() );
    }

    public static boolean isSampleReport(
        final ReportIdentifier reportIdentifier )
    {
        return CombinedReportIdentifiers.SAMPLE_REPORT.equals( reportIdentifier );
    }

    public static Collection<? extends ReportIdentifier> getCombineAndSampleReportIdentifiers()
    {
        // List.of gives an immutable list, ordered with the combined report first and the sample
        // report second.
        return List.of( CombinedReportIdentifiers.COMBINED_REPORT, CombinedReportIdentifiers.SAMPLE_REPORT );
    }
}
