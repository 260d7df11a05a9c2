package com.zalvevio.data.bioinformatics.rnaseq;

import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of SpikeInControl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SpikeInControlValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double[][] concentrations;
    public ArrayList names;
    public ArrayList sequences;
}
