/*
 * Routes every element-specific callback into the single visitElement hook, so a subclass can
 * handle all element kinds in one place, while the report-level and generic visits do nothing.
 * visitComposite is not overridden, so the interface default applies: a composite never reaches
 * visitElement itself, but its children are visited through acceptInChildren.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

public class GeneralReportElementVisitor implements ReportElementVisitor {

    public void visitElement(AbstractReportElement element){
    	;
    }
    
	@Override
	public void visit(Report rr_report) {
		;
	}

	@Override
	public void visit(ReportElement rr_re) {
		;
	}

	

	@Override
	public void visitFrontPage(ReportFrontPageStringElement rrse) {
        visitElement(rrse);
	}

	@Override
	public void visitGraphicsElement(ReportGraphicsElement rrge) {
        visitElement(rrge);
	}

	@Override
	public void visitLinkElement(ReportLinkElement rrle) {
        visitElement(rrle);
	}

	@Override
	public void visitStringElement(ReportStringElement rrse) {
        visitElement(rrse);
	}

	@Override
	public void visitTextElement(ReportTextElement rrte) {
        visitElement(rrte);
	}

	@Override
	public void visitTableElement(ReportTableElement rrte) {
        visitElement(rrte);
	}

	@Override
	public void visitTableElement(ReportStructuredTableElement reportStructuredTableElement) {
        visitElement(reportStructuredTableElement);
	}
}
