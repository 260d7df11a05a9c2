/*
 * Thrown when a table lookup hits an element that is not a structured table. It keeps that
 * element, so a catcher can ask isPlot whether it is a graphics element linked to a Plot.
 */
package com.zalvevio.api.clc.report.query;

import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;

public class ReportQueryingNotStructuredTableException extends ReportQueryingException {
	
	private static final long serialVersionUID = 1L;
	
	private ReportElement element;

	public ReportQueryingNotStructuredTableException(ReportElement element) {
		super("Report element is not a structured table element: " + element);
		this.element = element;
	}
	
	public boolean isPlot() {
		if (!(element instanceof ReportGraphicsElement)) {
			return false;
		}
		
		ReportGraphicsElement gel = (ReportGraphicsElement) element;
		return gel.getOriginLink() instanceof Plot;
	}
	
}
