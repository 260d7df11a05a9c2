/*
 * Declares one visit method per report element kind for double dispatch. By default a composite is
 * not handled itself: the visitor is forwarded into its children through acceptInChildren, so an
 * override of visitComposite stops that descent unless it calls acceptInChildren.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.report.ReportVisitor;

public interface ReportElementVisitor extends ReportVisitor {
	// Visitors (pattern)
	default public void visitComposite( ReportCompositeElement e ) {
		e.acceptInChildren( this );
	}
	public void visitFrontPage( ReportFrontPageStringElement e );
	public void visitGraphicsElement( ReportGraphicsElement e );
	public void visitLinkElement( ReportLinkElement e );
	public void visitStringElement( ReportStringElement e );
	public void visitTextElement( ReportTextElement e );
	public void visitTableElement( ReportTableElement e );
	public void visitTableElement( ReportStructuredTableElement reportStructuredTableElement );
}
