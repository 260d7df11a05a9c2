/*
 * Visitor base class that walks one report per traverse call and leaves only table elements to
 * subclasses. Each traverse call records and counts the report's sample name, sends the report's
 * elements to this visitor, then clears the name. The current sample is therefore available only
 * inside that call. A subclass's UnexpectedTableStructureException is caught per table and passed
 * on as a message, so visitTableElement returns normally. Every other visit method does nothing.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.combine;

import com.zalvevio.api.clc.datatypes.report.ClcReportVisitor;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportLinkElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.smallrnaanalysis.CombineReportUtils;
import com.zalvevio.api.genomics.base.smallrnaanalysis.UnexpectedTableStructureException;

import org.apache.commons.collections4.Bag;
import org.apache.commons.collections4.bag.TreeBag;

public abstract class TableTraversingReportCombiner implements ClcReportVisitor {

    private final SampleIdentifierCollector sampleIdentifierCollector;

    private final UnexpectedReportStructureCallback unexpectedReportStructureCallback;

    /**
     * Counts how many reports were traversed for each sample name, kept sorted by name. A name
     * that appears in two reports has count 2.
     */
    private final Bag<String> visitedSampleNames = new TreeBag<>();

    /**
     * Non-null only while traverse is running; getCurrentSampleName relies on that.
     */
    private String currentSampleName;

    public TableTraversingReportCombiner(SampleIdentifierCollector sampleIdentifierCollector,
                                         UnexpectedReportStructureCallback unexpectedReportStructureCallback) {
        this.sampleIdentifierCollector = sampleIdentifierCollector;
        this.unexpectedReportStructureCallback = unexpectedReportStructureCallback;
    }

    public void traverse(Report report) {
        currentSampleName = CombineReportUtils.getSampleName(report);
        visitedSampleNames.add(currentSampleName);
        report.accept(this);
        // Clearing the name makes any later call to getCurrentSampleName outside a traversal throw
        // IllegalStateException.
        currentSampleName = null;
    }

    /**
     * @return name of the sample of the report that is currently being visited.
     * @throws IllegalStateException if no report is being visited
     */
    protected String getCurrentSampleName() {
        if (currentSampleName == null) {
            throw new IllegalStateException("No current sample");
        }
        return currentSampleName;
    }

    protected SampleIdentifier getCurrentSampleIdentifier() {
        // Identifiers are issued lazily, only when a subclass asks for one. A sample whose report
        // never reaches this call gets no identifier and no row in the "Samples" section.
        return sampleIdentifierCollector.getOrIssueIdentifier(getCurrentSampleName());
    }

    protected abstract void doVisitTableElement(ReportTableElement reportTableElement, String[] columnNames, int rowCount,
                                                String caption) throws UnexpectedTableStructureException;

    @Override
    public void visitTableElement(ReportTableElement reportTableElement, String[] columnNames, int rowCount,
                                  String caption) {
        try {
            doVisitTableElement(reportTableElement, columnNames, rowCount, caption);
        } catch (UnexpectedTableStructureException e) {
            // Only the exception's message reaches the callback; the exception object and its
            // cause are not passed on.
            unexpectedReportStructureCallback.onUnexpectedReportStructure(e.getMessage());
        }
    }

    @Override
    public void visit(Report report) {
        // nothing to do
    }

    @Override
    public void visit(ReportElement element) {
        // nothing to do
    }

    @Override
    public void visitReport(Report report, int elementCount) {
        // nothing to do
    }

    @Override
    public void visitComposite(ReportCompositeElement element, int elementCount, String caption) {
        // nothing to do
    }

    @Override
    public void visitFrontPageStringElement(ReportFrontPageStringElement element, String content) {
        // nothing to do
    }

    @Override
    public void visitGraphicsElement(ReportGraphicsElement element, ClcObject clcObject) {
        // nothing to do
    }

    @Override
    public void visitLinkElement(ReportLinkElement element, String url) {
        // nothing to do
    }

    @Override
    public void visitStringElement(ReportStringElement element, String content) {
        // nothing to do
    }

    @Override
    public void visitTableRow(String[] row) {
        // table rows are not handled individually; visitTableElement() handles whole tables
    }

    @Override
    public void visitTextElement(ReportTextElement element, String content) {
        // nothing to do
    }

    /**
     * Returns the internal bag itself, so the caller sees later traversals and any change made
     * through it alters the counts.
     */
    public Bag<String> getVisitedSampleNames() {
        return visitedSampleNames;
    }

}
