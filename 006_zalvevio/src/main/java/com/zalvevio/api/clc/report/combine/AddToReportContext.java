/*
 * Defines what a combined-report contributor can do while adding content: attach annotations by
 * id, reach the underlying report builder, and open one of three fluent builders for report
 * references, outliers or problems. Each setter on those builders returns the builder itself, and
 * its end method returns the context. A chain therefore runs begin, setters, end, and then
 * continues on the same context.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.report.builder.ReportBuilder;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

public interface AddToReportContext
{
    public void addAnnotationToCombinedReport( String id, Object value );

    public ReportBuilder getReportBuilder();

    public ReportReferenceBuilder beginReportReference();

    public OutlierBuilder beginOutlier();

    public ProblemBuilder beginProblem();


    public interface ReportReferenceBuilder
    {
        public ReportReferenceBuilder report( String id, String caption );

        public ReportReferenceBuilder sample( String sample );

        public ReportReferenceBuilder caption( String caption );

        public ReportReferenceBuilder elementReference( ReportElementIdentifier identifier );

        public AddToReportContext endReportReference();
    }

    /**
     * Unlike a report reference, an outlier takes two captions: one for the outlier itself and one
     * for its section.
     */
    public interface OutlierBuilder
    {
        public OutlierBuilder report( String id, String caption );

        public OutlierBuilder sample( String sample );

        public OutlierBuilder outlierCaption( String caption );

        public OutlierBuilder sectionCaption( String caption );

        public OutlierBuilder elementReference( ReportElementIdentifier identifier );

        public AddToReportContext endOutlier();
    }

    /**
     * Only the problem builder can record why a section is unavailable.
     */
    public interface ProblemBuilder
    {
        public ProblemBuilder report( String id, String caption );

        public ProblemBuilder sample( String sample );

        public ProblemBuilder problemCaption( String caption );

        public ProblemBuilder sectionCaption( String caption );

        public ProblemBuilder elementReference( ReportElementIdentifier identifier );

        public ProblemBuilder sectionUnavailableReason( String reason );

        public AddToReportContext endProblem();
    }
}
