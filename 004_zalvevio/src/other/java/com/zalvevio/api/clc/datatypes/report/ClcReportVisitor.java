/*
 * Visitor contract for generating a report, where each callback also receives the data to render:
 * element counts, captions, plain text, images, and table column names, row count and table type.
 * Table rows arrive separately through visitTableRow, and the structured-table callback does
 * nothing by default.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportVisitor;

// Visitor for a generation of the report
public interface ClcReportVisitor extends ReportVisitor{
	public void visitReport(Report report, int nbrElements);
	public void visitComposite(ReportCompositeElement rrce, int nbrElements, String caption);
	public void visitFrontPageStringElement(ReportFrontPageStringElement element, String plainText);
	public void visitGraphicsElement(ReportGraphicsElement element, ClcObject image );
	public void visitLinkElement(ReportLinkElement element, String text);
	public void visitStringElement(ReportStringElement element, String str);
	public void visitTextElement(ReportTextElement element, String text);
	public void visitTableElement(ReportTableElement trme, String[] columnNames, int rowCount, String tableType);
	public void visitTableRow(String[] cellContents);
	default public void visitTableElement(ReportStructuredTableElement reportStructuredTableElement) {};
}
