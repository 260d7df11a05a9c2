/*
 * Implements every ReportElementVisitor callback as a no-op. A subclass can override only the
 * element kinds it cares about and silently ignore the rest.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

public class EmptyReportElementVisitor implements ReportElementVisitor {

    @Override
    public void visit(Report r) {
    }

    @Override
    public void visit(ReportElement e) {
    }

    @Override
    public void visitComposite(ReportCompositeElement c) {
    }

    @Override
    public void visitFrontPage(ReportFrontPageStringElement e) {
    }

    @Override
    public void visitGraphicsElement(ReportGraphicsElement p) {
    }

    @Override
    public void visitLinkElement(ReportLinkElement s) {
    }

    @Override
    public void visitStringElement(ReportStringElement s) {
    }

    @Override
    public void visitTextElement(ReportTextElement t) {
    }

    @Override
    public void visitTableElement(ReportTableElement t) {
    }

    @Override
    public void visitTableElement(ReportStructuredTableElement t) {

    }
}
