package com.zalvevio.data.bioinformatics.graph.composite;

import com.zalvevio.data.bioinformatics.graph.AbstractPlotValue;
import java.util.List;

/**
 * Saved state of CompositePlotImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CompositePlotValue extends AbstractPlotValue {

    private static final long serialVersionUID = 1L;

    public List<CompositePlotSeriesSettingValue> seriesSettings;
}
