/*
 * Routes each typed leaf callback into the single visitElement hook. A subclass can then handle
 * front page, graphics, link, string, text and both kinds of table element in one place by
 * overriding that hook.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

public class GeneralReportElementVisitor implements ReportElementVisitor {

    /**
     * Empty by default; this is the hook that subclasses are meant to override.
     */
    public void visitElement(AbstractReportElement e) {
    }

    /**
     * Whole reports and untyped elements are not forwarded to visitElement and do nothing here.
     */
    @Override
    public void visit(Report r) {
    }

    @Override
    public void visit(ReportElement e) {
    }

    @Override
    public void visitFrontPage(ReportFrontPageStringElement e) {
        visitElement(e);
    }

    @Override
    public void visitGraphicsElement(ReportGraphicsElement p) {
        visitElement(p);
    }

    @Override
    public void visitLinkElement(ReportLinkElement s) {
        visitElement(s);
    }

    @Override
    public void visitStringElement(ReportStringElement s) {
        visitElement(s);
    }

    @Override
    public void visitTextElement(ReportTextElement t) {
        visitElement(t);
    }

    @Override
    public void visitTableElement(ReportTableElement t) {
        visitElement(t);
    }

    @Override
    public void visitTableElement(ReportStructuredTableElement t) {
        visitElement(t);
    }
}
