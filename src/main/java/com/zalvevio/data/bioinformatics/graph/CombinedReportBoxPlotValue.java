package com.zalvevio.data.bioinformatics.graph;

/**
 * Saved state of CombinedReportBoxPlot: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CombinedReportBoxPlotValue extends BoxPlotValue {

    private static final long serialVersionUID = 1L;

    public boolean[][] isProblem;
    public String[][] patterns;
    public String[] rowIdentifiers;
}
