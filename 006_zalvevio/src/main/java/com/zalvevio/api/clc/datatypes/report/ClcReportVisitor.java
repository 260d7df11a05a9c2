/*
 * Declares the callbacks that report elements make on a visitor, each passing the value that
 * element would render: caption, content, URL, text or origin link. A composite calls
 * visitComposite with its child count before its children accept the same visitor, so calls arrive
 * in depth-first document order.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportVisitor;

/**
 * The visitor interface for Report elements
 * 
 * 
 * 
 */
public interface ClcReportVisitor extends ReportVisitor {

    void visitReport(Report r, int nElements);

    void visitComposite(ReportCompositeElement c, int nElements, String caption);

    void visitFrontPageStringElement(ReportFrontPageStringElement e, String content);

    void visitGraphicsElement(ReportGraphicsElement p, ClcObject originLink);

    void visitLinkElement(ReportLinkElement s, String URL);

    void visitStringElement(ReportStringElement s, String content);

    void visitTextElement(ReportTextElement t, String text);

    void visitTableElement(ReportTableElement t, String[] heads, int nLines, String title);

    void visitTableRow(String[] row);

    /**
     * Does nothing by default, so implementations only need to override it if they handle
     * structured tables.
     */
    default void visitTableElement(ReportStructuredTableElement tableElement) {

    }

}
