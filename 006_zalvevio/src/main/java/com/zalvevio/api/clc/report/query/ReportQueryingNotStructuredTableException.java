/*
 * Signals that an identifier resolved to a report element that is not a structured table, keeping
 * that element so isPlot can tell whether it is a graphics element whose origin link is a Plot.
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
        return element instanceof ReportGraphicsElement
                && ((ReportGraphicsElement) element).getOriginLink() instanceof Plot;
    }
}
