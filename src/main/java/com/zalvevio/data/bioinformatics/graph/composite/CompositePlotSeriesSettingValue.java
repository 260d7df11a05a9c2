package com.zalvevio.data.bioinformatics.graph.composite;

import com.zalvevio.data.AbstractValue;
import java.awt.Color;

/**
 * Saved state of CompositePlotSeriesSetting: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CompositePlotSeriesSettingValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Color color;
    public String plotType;
}
