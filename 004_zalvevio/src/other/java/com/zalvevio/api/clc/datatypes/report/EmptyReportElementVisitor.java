/*
 * No-op ReportElementVisitor to subclass when only some element kinds matter. Its visitComposite
 * override does nothing, so unlike the interface default it does not descend into a composite's
 * children; a subclass must call acceptInChildren itself to reach nested elements.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

public class EmptyReportElementVisitor implements ReportElementVisitor {

	@Override
	public void visit(Report rr_report) {
		;
	}

	@Override
	public void visit(ReportElement rr_re) {
		;
	}

	@Override
	public void visitComposite(ReportCompositeElement rrce) {
		;
	}

	@Override
	public void visitFrontPage(ReportFrontPageStringElement rrse) {
		;
	}

	@Override
	public void visitGraphicsElement(ReportGraphicsElement rrge) {
		;
	}

	@Override
	public void visitLinkElement(ReportLinkElement rrle) {
		;
	}

	@Override
	public void visitStringElement(ReportStringElement rrse) {
		;
	}

	@Override
	public void visitTextElement(ReportTextElement rrte) {
		;
	}

	@Override
	public void visitTableElement(ReportTableElement rrte) {
		;
	}

	@Override
	public void visitTableElement(ReportStructuredTableElement reportStructuredTableElement) {
	}

}
